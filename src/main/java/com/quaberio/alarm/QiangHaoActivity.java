/*
 * Runs a four-page screen of game listings, switched by both a RadioGroup and a ViewPager: free
 * entries, limited-time entries, subscriptions and locally stored codes. Each switch sets
 * viewstate and calls the matching goto method, which binds a fresh adapter to an XListView. The
 * data lives in lists on the shared TimeData singleton, and requests go out through its
 * SocketClient. Results come back as numbered messages to the static handler, which copies the
 * singleton lists into the adapters' backing lists and updates pull-to-load, the loading panel and
 * the islogin request flag. A background thread rotates the ad banner by posting message 22 every
 * five seconds once message 23 has started it.
 */
package com.quaberio.alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.quaberio.downlist.DownManager_info;
import com.quaberio.download.downService;
import com.quaberio.dto.GameInfo;
import com.quaberio.dto.KaiFuMessage;
import com.quaberio.dto.QiangHao;
import com.quaberio.mina.SocketClient;
import com.quaberio.model.ADData;
import com.quaberio.model.CardNum;
import com.quaberio.model.GameManagement;
import com.quaberio.model.Guild;
import com.quaberio.model.ShouCang;
import com.quaberio.util.DeviceUuidFactory;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class QiangHaoActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
		XListView.IXListViewListener {
	EditText qhedit;
	Button qhsearchbtn;
	private DBHelper dbHelper;
	private View view1;
	private View view2;
	private View view3;
	private View view4;
	/**
	 * Set to false at declaration and again in gonghuiClick's confirm button; nothing in this
	 * class sets them to true.
	 */
	public boolean iscardinfoget = false;
	public boolean isanimover = false;
	/**
	 * Static so that the static send methods and image loaders can reach it. init assigns a new
	 * Handler on each run, so it is null until init has run once. A message already queued on an
	 * older handler still runs that handler's switch against this activity.
	 */
	public static Handler handler;

	/**
	 * Returns the static handler, which is null until init has run.
	 */
	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Blocks the calling thread for the given number of milliseconds; an interrupt is printed and
	 * swallowed rather than passed on.
	 */
	public void sleepThread(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			System.out.println(e.toString());
		}
	}

	// ////////////////////界面相关变量////////////////////////////////////////////////////////////////////////////////
	private int currentViewId; // 当前页面
	/**
	 * Four adapters, one per page type; each goto method replaces its adapter with a new instance
	 * bound to the current list.
	 */
	private GongHuiAdapter gonghuiAdapter;
	private CunHaoAdapter cunhaoAdapter;
	private ShouCangAdapter shoucangAdapter;
	private MessageAdapter gameAdapter;
	/**
	 * Rebound on every tab switch to the XListView of the page being shown, so onLoadMore and the
	 * handler always act on the visible list.
	 */
	private XListView listView;
	private LinearLayout loading;
	/**
	 * Backs the free-entry adapter. It is refilled in place with removeAll then add, so an adapter
	 * already bound to this list object shows the new rows after notifyDataSetChanged.
	 */
	private List<KaiFuMessage> tasks = new ArrayList<KaiFuMessage>();
	/**
	 * Backs the adapter of the limited-time page and is refilled in place in the same way as
	 * tasks.
	 */
	private List<KaiFuMessage> limittasks = new ArrayList<KaiFuMessage>();
	private LinearLayout gonggao;
	public Dialog dialog;
	/**
	 * Passed to returnLastPos whenever the free-entry list is rebound.
	 */
	private int kaifupos;// 开服游戏列表位置
	// ////////////////////广告时使用////////////////////////////////////////////////////////////////////////////////
	private ImageView adview;
	private String[] adgamename = { "龙印", "梦幻飞仙", "梦回西游", "龙将" };
	/**
	 * Filled by initAdData: ad game title mapped to the first matching entry in qianghaolist.
	 */
	public Map<String, QiangHao> admap = new HashMap<String, QiangHao>();
	public long[] qianghaoid = { 29147, 29351, 28561, 29349 };
	Thread adthread;// 广告线程
	/**
	 * Animations the ad thread picks from at random; initAnimation adds one per call to init.
	 */
	private ArrayList<Animation> anims = new ArrayList<Animation>();

	/**
	 * Index into TimeData ads of the banner being shown. The ad thread writes it and message 22
	 * reads it on the main thread, which is why message 22 checks it against the list size again.
	 */
	private int adindex = 0;
	private int animsid = 0;
	/* 0:免费抢号页面 1：限时抢号页面 2：村号页面 3:订阅 页面 */
	private int viewstate = 0;
	/**
	 * Width in pixels of the tab indicator bar; InitImageView sets it to a quarter of the usable
	 * screen width.
	 */
	private int bmpW;

	// ////////////////////控件////////////////////////////////////////////////////////////////////////////////
	ImageView imageIndex;
	private ViewPager viewPager;
	/**
	 * Timer and task for the double-back exit window in onKeyDown; each first press replaces both.
	 */
	Timer tExit;
	TimerTask task;

	/* ViewPager切换的View数组 */
	private List<View> views;
	public String xiazaidis;
	public Context con;
	String pagename = " ";
	/**
	 * First signing certificate of the package as a character string, filled in onCreate.
	 */
	String signinfo = "";
	PackageManager packageManager;

	/* 临时变量 */
	String temsearchgift = "";

	// ////////////////////选项卡相关变量////////////////////////////////////////////////////////////////////////////////
	public RadioButton btn2;

	/* 一个页卡的偏移量 */
	private int offset = 10;
	/* 当前页卡编号 */
	private int currIndex = 0;

	/**
	 * Builds the main screen. Order matters: the content view and loading panel first, then the
	 * shared client objects, then the indicator, the pager and the handler, and only then the
	 * connection. The ad thread is created here but not started.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any findViewById, because it sets the content view and binds the
		// loading panel that later steps show and hide.
		setCurrentView(R.layout.gameqh);
		// con is set before initDown, which passes it to DownManager_info.get.
		con = this;
		initDown();
		initBaseView();
		packageManager = QiangHaoActivity.this.getPackageManager();
		try {
			// Reads the UMENG_CHANNEL meta-data entry into tgmsg, replacing its default; a missing
			// package only prints the stack trace.
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			tgmsg = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Created lazily on the singleton, so the socket client and the device id factory outlive
		// this activity and are reused by later instances.
		if (TimeData.getInstance().androidclient == null) {
			TimeData.getInstance().androidclient = new SocketClient();
		}
		if (TimeData.getInstance().uuidutil == null) {
			TimeData.getInstance().uuidutil = new DeviceUuidFactory(this);
		}
		// InitImageView sets offset and bmpW before initViewPager builds the page-change listener,
		// whose field initializers read both values.
		InitImageView();
		initViewPager();
		// init creates the handler, so sendhandlerMessage calls made after the connect below find
		// it non-null.
		init();
		TimeData.getInstance().isxmget = false;
		if (TimeData.getInstance().androidclient != null) {
			// connect(0) runs after the handler exists, and loading is shown until a reply message
			// hides it.
			TimeData.getInstance().androidclient.connect(0);
		}
		loading.setVisibility(View.VISIBLE);
		// Each tick sleeps 5 s, advances adindex, wraps it to 0 at the end of the ad list and
		// posts 22. With three ads, adindex goes 1, 2, 0, 1, and so on. An empty ad list keeps it
		// at 0, and message 22 then does nothing.
		adthread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// The loop ends when onDestroy interrupts the thread.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						return;
					}
					adindex++;
					if (adindex >= TimeData.getInstance().ads.size()) {
						adindex = 0;
					}
					Random r = new Random();
					// Picks the animation for the next banner swap; message 22 reads animsid when
					// it runs.
					animsid = r.nextInt(anims.size());
					sendhandlerMessage(22);
				}
			}
		});
		try {
			// Reads the signatures of the package named in the string and keeps the first one.
			Signature[] sigs = getBaseContext().getPackageManager()
					.getPackageInfo("com.quaberio.alarm",
							PackageManager.GET_SIGNATURES).signatures;
			if (sigs.length > 0) {
				signinfo = sigs[0].toCharsString();
				System.out.println("sign:" + signinfo);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The title coin image calls addCoinNew with 0 and "denglu".
		ImageView coinimg = (ImageView) findViewById(R.id.title_img);
		coinimg.setVisibility(View.VISIBLE);
		coinimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCoinNew(0, "denglu");
			}
		});
		// A pending push text stored on TimeData is shown in a dialog at start-up; null or empty
		// text shows nothing.
		if (TimeData.getInstance().tsmsg != null
				&& !"".equalsIgnoreCase(TimeData.getInstance().tsmsg)) {
			showTuiSong(TimeData.getInstance().tsmsg);
		}
	}

	/**
	 * Stores the DownManager_info instance for this context on the singleton; con must be set
	 * first.
	 */
	public void initDown() {
		TimeData.getInstance().downManager_info = DownManager_info.get(con);
	}

	/**
	 * Builds the four pager pages. view3 and view4 both come from mylay3, so each has its own
	 * chlist, found through view3 or view4 rather than through the activity. Page order maps to
	 * viewstate 0, 1, 3, 2.
	 */
	public void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.qhvpager);
		views = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		view1 = inflater.inflate(R.layout.mylay1, null);
		view2 = inflater.inflate(R.layout.mylay2, null);
		view3 = inflater.inflate(R.layout.mylay3, null);
		view4 = inflater.inflate(R.layout.mylay3, null);
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);
		MyViewPagerAdapter va = new MyViewPagerAdapter(views);
		viewPager.setAdapter(va);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * Static and created once for all instances; init reopens it with establishDb and onPause
	 * closes it.
	 */
	public static DBHelper mylovedb;
	ImageView yzimg;

	/**
	 * Wires the main screen. It runs from onCreate and again whenever a detail layout returns to
	 * gameqh, so each run makes a new handler and sets listeners on the fresh views.
	 */
	public void init() {
		handler = createHandler();
		if (mylovedb == null) {
			mylovedb = new DBHelper(this);
		}
		mylovedb.establishDb();
		initAnimation();
		// Placeholder bitmap used by the adapters and getBitmap while a real icon loads.
		defaulIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.auto_serial_image_bg);
		ImageView goto_lt = (ImageView) findViewById(R.id.goto_lt);
		goto_lt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isgocj blocks repeat launches. Message 100, posted 2000 ms later, clears it, so
				// taps within those 2 s start only one LotteryActivity.
				if (!isgocj) {
					Intent intent = new Intent();
					intent.setClass(con, LotteryActivity.class);
					con.startActivity(intent);
					handler.sendEmptyMessageDelayed(100, 2000);
					isgocj = true;
				}
			}
		});
		// Looked up through the activity; the null check below skips all list setup if the
		// free-entry page is not in the hierarchy yet.
		listView = (XListView) findViewById(R.id.freeqhlist);
		if (dbHelper == null) {
			dbHelper = new DBHelper(this);
		}
		
		dbHelper.establishDb();
		// The stored codes are loaded from the local database before any page shows them.
		TimeData.getInstance().chlist = dbHelper.findCunHaoAll();
		// Cleared so the first list request is not blocked by a flag left over from an earlier
		// screen.
		TimeData.getInstance().islogin = false;
		MarqueeTextView mtext = (MarqueeTextView) findViewById(R.id.marquee);
		mtext.setSingleLine(true);
		mtext.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A repeat limit of -1 makes the marquee scroll without end.
		mtext.setMarqueeRepeatLimit(-1);
		mtext.setText(TimeData.getInstance().gonggao);

		gonggao = (LinearLayout) findViewById(R.id.gonggao);
		gonggao.setVisibility(View.VISIBLE);
		findViewById(R.id.cunhaotishi).setVisibility(View.GONE);
		gameAdapter = new MessageAdapter(this, R.layout.show_gamemessage, tasks);
		if (listView != null) {
			// Pull-to-load is turned off when TimeData marks the free list as finished; the same
			// check and flag pair is repeated for each list type below.
			if (TimeData.getInstance().isqhover) {
				listView.setPullLoadEnable(false);
			} else {
				listView.setPullLoadEnable(true);
			}
			listView.setPullRefreshEnable(false);
			listView.setAdapter(gameAdapter);
			listView.setXListViewListener(this);
			listView.returnLastPos(kaifupos);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Click, long click and selection only invalidate the list; the long click
					// returns true, so it is consumed.
					gameAdapter.notifyDataSetInvalidated();
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					gameAdapter.notifyDataSetInvalidated();
					return true;
				}

			});
			listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					gameAdapter.notifyDataSetInvalidated();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					gameAdapter.notifyDataSetInvalidated();

				}

			});
		}
		ImageView coinimg = (ImageView) findViewById(R.id.coinimg);
		coinimg.setVisibility(View.VISIBLE);
		TextView coin = (TextView) findViewById(R.id.cointv);
		coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
		coin.setVisibility(View.VISIBLE);

		coinimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});
		coin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});

		ImageButton kfsearch = (ImageButton) findViewById(R.id.kf_search);
		kfsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, SearchActivity.class);
				con.startActivity(intent);
			}
		});

		RadioGroup rg = (RadioGroup) findViewById(R.id.top_radio);
		// Tab presses go to onCheckedChanged.
		rg.setOnCheckedChangeListener(this);
		adview = (ImageView) findViewById(R.id.adview);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Interrupting the ad thread makes its sleep throw, and its run method then returns.
	 */
	@Override
	protected void onDestroy() {
		adthread.interrupt();
		super.onDestroy();
	}

	/**
	 * Builds the handler that turns client replies into screen updates. Each case number stands
	 * for one kind of reply or UI request. Most list cases copy a TimeData list into the local
	 * backing list, set pull-to-load from the matching finished flag, notify the adapter, hide
	 * loading and clear islogin.
	 */
	private Handler createHandler() {
		Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Looked up on every message because setCurrentView may have replaced the layout
				// since the last message; the cases using it check for null.
				TextView coin = (TextView) findViewById(R.id.cointv);

				switch (msg.what) {
				// Connected: the marquee is refreshed with the announcement text from TimeData.
				case 1:

					System.out.println("connect!");
					((TextView) findViewById(R.id.marquee)).setText(TimeData.getInstance().gonggao);
					break;
				// Opens MainActivity, hides loading and finishes this activity.
				case 2:
					Intent intent = new Intent(
							QiangHaoActivity.this,
							MainActivity.class);

					startActivity(intent);
					loading.setVisibility(View.GONE);
					QiangHaoActivity.this.finish();

					break;
				// Coin count refresh, also posted by onResume. When showad is 1 and the banner is
				// hidden, it is shown with the game picture: from the disk cache if present,
				// otherwise through getBitmap. A click on it switches MainActivity to the MGAME
				// tab.
				case 4:
					System.out.println("get coin....."
							+ TimeData.getInstance().xmcoin);
					if (coin != null) {
						coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
					}
					if (TimeData.getInstance().showad == 1) {
						adview = (ImageView) findViewById(R.id.adview);
						if (adview != null
								&& adview.getVisibility() == View.GONE) {
							adview.setVisibility(View.VISIBLE);
							String imagename = Tools
									.getImageName(TimeData.getInstance().gamepic);
							Bitmap tembitmap = Tools.ReadBitmap(imagename);
							if (tembitmap != null) {
								adview.setBackgroundDrawable(new BitmapDrawable(
										tembitmap));
							} else {
								System.out.println("网上加载ADpic:"
										+ TimeData.getInstance().gamepic);
								getBitmap(TimeData.getInstance().gamepic, adview);
							}
						adview.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								MainActivity.btn4.setChecked(true);
								MainActivity.mHost.setCurrentTabByTag("MGAME");
							}
						});
						}
					}

					break;
				// Limited-time list arrived; it applies only while the limited-time page is
				// showing (viewstate 1). Message 7 does the same work without that check.
				case 6:
					if (viewstate == 1) {
						// removeAll of the list itself empties it, the same as clear, and keeps
						// the list object the adapter is bound to.
						limittasks.removeAll(limittasks);
						for (int i = 0; i < TimeData.getInstance().limitqianghaolist
								.size(); i++) {
							limittasks.add(TimeData.getInstance().limitqianghaolist
									.get(i));
						}
						if (TimeData.getInstance().islimitqhover) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						gonggao.setVisibility(View.VISIBLE);
						gameAdapter.notifyDataSetChanged();
						loading.setVisibility(View.GONE);
						TimeData.getInstance().islogin = false;
					}
					break;
				case 7:
					// 刷新限时抢号列表
					limittasks.removeAll(limittasks);
					for (int i = 0; i < TimeData.getInstance().limitqianghaolist
							.size(); i++) {
						limittasks.add(TimeData.getInstance().limitqianghaolist
								.get(i));
					}
					if (TimeData.getInstance().islimitqhover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
					gonggao.setVisibility(View.VISIBLE);
					gameAdapter.notifyDataSetChanged();
					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
					break;

				case 9:
					Toast toast = Toast
							.makeText(con, "获取失败!", Toast.LENGTH_SHORT);
					toast.show();
					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
					break;
				// Search results go into the list of the current page, for viewstate 0 or 1 only.
				// Other pages leave the lists untouched, but pull-to-load is still set from the
				// search-finished flag.
				case 12:
					System.out.println("12   viewstate:" + viewstate);
					if (viewstate == 0) {
						tasks.removeAll(tasks);
						for (int i = 0; i < TimeData.getInstance().searchgift
								.size(); i++) {
							tasks.add(TimeData.getInstance().searchgift.get(i));
						}
					} else if (viewstate == 1) {
						limittasks.removeAll(limittasks);
						for (int i = 0; i < TimeData.getInstance().searchgift
								.size(); i++) {
							limittasks.add(TimeData.getInstance().searchgift
									.get(i));
						}
					}
					if (TimeData.getInstance().issxqhover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
					gameAdapter.notifyDataSetChanged();
					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
					break;
				// First full load of the free list. It fills tasks, switches to the free tab and
				// records the first run in shared preferences. With a network, it requests
				// subscriptions, ads and the apk list, each only while its list is empty, so a
				// repeated 13 does not ask for lists already loaded.
				case 13:
					tasks.removeAll(tasks);
					for (int i = 0; i < TimeData.getInstance().qianghaolist
							.size(); i++) {
						tasks.add(TimeData.getInstance().qianghaolist.get(i));
					}
					gotoqianghao();
					if (listView != null) {
						if (TimeData.getInstance().isqhover) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
					}

					gonggao.setVisibility(View.VISIBLE);
					gameAdapter.notifyDataSetChanged();
					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
					SharedPreferences tginfo = con.getSharedPreferences(
							"tginfo", Context.MODE_PRIVATE);
					// The isfirst preference starts as true and is set to false here on the first
					// successful load.
					if (tginfo.getBoolean("isfirst", true)) {
						tginfo.edit().putBoolean("isfirst", false).commit();
					}
					adview = (ImageView) findViewById(R.id.adview);
					if (Tools.isNetWork(con)) {
						if (TimeData.getInstance().dylist.size() == 0) {
							TimeData.getInstance().androidclient.getSCList();
						}
						if (TimeData.getInstance().ads.size() == 0) {
							TimeData.getInstance().androidclient.getAds();
						}
						if (TimeData.getInstance().apklist.size() == 0) {
							TimeData.getInstance().androidclient.getApkList();
						}
					}
					break;
				// Load-more of the free list finished; stopLoadMore ends the list's loading
				// footer.
				case 18:
					// 上拉刷新
					tasks.removeAll(tasks);
					for (int i = 0; i < TimeData.getInstance().qianghaolist
							.size(); i++) {
						tasks.add(TimeData.getInstance().qianghaolist.get(i));
					}
					if (TimeData.getInstance().isqhover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
					gameAdapter.notifyDataSetChanged();
					listView.stopLoadMore();
					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
					break;
				// Hides the ad banner.
				case 21:
					if (adview != null) {
						adview.setVisibility(View.GONE);
					}

					break;

				// Posted by the ad thread. The size and index checks are repeated here because the
				// ad list can change between the thread's tick and this handling.
				case 22:
					if (adview != null && TimeData.getInstance().ads.size() > 0
							&& adindex < TimeData.getInstance().ads.size()) {
						adview.setVisibility(View.VISIBLE);
						adview.startAnimation(anims.get(animsid));
						getADPic(
								adview,
								TimeData.getInstance().ads
										.get(adindex));
						adview.setOnClickListener(new ADOnClick(
								TimeData.getInstance().ads
										.get(adindex).getUrl()));
					}
					break;
				// Shows the first ad and starts the rotation thread. Its first tick, 5 s later,
				// moves on to the second ad.
				case 23:
					if (adview != null && TimeData.getInstance().ads.size() > 0) {
						adview.setVisibility(View.VISIBLE);

						getADPic(adview, TimeData.getInstance().ads
								.get(0));
						adview.setOnClickListener(new ADOnClick(
								TimeData.getInstance().ads.get(0)
										.getUrl()));
					}
					// A Thread can be started only once. The state check keeps later 23 messages
					// from starting it again, while it runs or after onDestroy ended it.
					if (adthread.getState() == Thread.State.NEW) {
						adthread.start();
					}
					break;
				// Guild list loaded: a new adapter is bound to the shared guild list. Case 26 does
				// the same after a load-more and also stops the loading footer.
				case 25:
					TimeData.getInstance().islogin = false;
					loading.setVisibility(View.GONE);
					gonghuiAdapter = new GongHuiAdapter(con,
							R.layout.show_gonghui, TimeData.getInstance().ghlist);
					if (TimeData.getInstance().isghover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
					listView.setPullRefreshEnable(false);
					listView.setAdapter(gonghuiAdapter);
					break;
				case 26:
					TimeData.getInstance().islogin = false;
					loading.setVisibility(View.GONE);
					gonghuiAdapter = new GongHuiAdapter(con,
							R.layout.show_gonghui, TimeData.getInstance().ghlist);
					if (TimeData.getInstance().isghover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
					listView.stopLoadMore();
					listView.setPullRefreshEnable(false);
					listView.setAdapter(gonghuiAdapter);
					break;
				// Same as pressing the return control; see returnclick.
				case 27:
					returnclick();
					break;
				// Verification image from the client; yzimg is the image view set up by
				// showYZDialog.
				case 28:
					Bitmap img = (Bitmap) msg.obj;
					if (img != null) {
						yzimg.setImageBitmap(img);
					} else {
						System.out.println("img null!");
					}
					break;
				// Shows the String carried in obj as a short toast.
				case 29:
					String info = (String) msg.obj;
					Toast.makeText(con, info, Toast.LENGTH_SHORT).show();
					break;
				// Cases 30 and 31 reselect the limited-time or free tab; onKeyDown and returnclick
				// post them after rebuilding the main screen.
				case 30:
					// 重新选择抢号为限时状后
					gotolimitqh();
					break;
				case 31:
					gotoqianghao();
					break;
				// Closes the verification dialog opened by showYZDialog, if one exists.
				case 33:
					if (dialog != null)
						dialog.dismiss();
					break;
				// Requests verification with id 0 and type 2, then forwards message 3 to
				// MainActivity's handler with arg1 0, arg2 2 and "denglu" as obj.
				case 35:
					TimeData.getInstance().androidclient.getCardYanZheng(
							0L, 2);
					Message mmsg = new Message();
					mmsg.what = 3;
					mmsg.arg1 = 0;
					mmsg.arg2 = 2;
					mmsg.obj = "denglu";
					MainActivity.handler.sendMessage(mmsg);
					break;

				// Main page refresh: refills the list of the current page (0 or 1) from TimeData
				// without touching loading or islogin.
				case 36:
					// 重新刷新主页时、调用此接口
					if (viewstate == 0) {
						tasks.removeAll(tasks);
						for (int i = 0; i < TimeData.getInstance().qianghaolist
								.size(); i++) {
							tasks.add(TimeData.getInstance().qianghaolist.get(i));
						}
						if (listView != null) {
							if (TimeData.getInstance().isqhover) {
								listView.setPullLoadEnable(false);
							} else {
								listView.setPullLoadEnable(true);
							}
						}
					} else if (viewstate == 1) {
						limittasks.removeAll(limittasks);
						for (int i = 0; i < TimeData.getInstance().limitqianghaolist
								.size(); i++) {
							limittasks.add(TimeData.getInstance().limitqianghaolist
									.get(i));
						}
						if (TimeData.getInstance().islimitqhover) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
					}
					gonggao.setVisibility(View.VISIBLE);

					gameAdapter.notifyDataSetChanged();
					break;
				// Re-runs initBaseView on the main thread.
				case 39:
					initBaseView();
					break;
				// Subscription list changed. A tag "yxq" plus the game id is built for each entry
				// with a positive id. The Set drops duplicates, so ids 12, 12 and 0 give only
				// "yxq12". The set is handed to the push library's setTags, whose callback only
				// logs the result.
				case 40:
					System.out.println("qh 40" + TimeData.getInstance().dylist.size());
					if (shoucangAdapter != null) {
						shoucangAdapter.notifyDataSetChanged();
					}
					Set<String> tags = new HashSet<String>();
					for (int i = 0; i < TimeData.getInstance().dylist.size(); i++) {
						if (TimeData.getInstance().dylist.get(i).getGameid() > 0) {
							String tag = "yxq"
									+ TimeData.getInstance().dylist.get(i)
											.getGameid();
							tags.add(tag);
						}
					}

					JPushInterface.setTags(con, tags,
							new TagAliasCallback() {
								@Override
								public void gotResult(int code, String info,
										Set<String> tagSet) {
									System.out.println("info:" + info);
									for (String tagg : tagSet) {
										System.out.println("tagg:" + tagg);
									}
								}
							});
					if (shoucangAdapter != null) {
						shoucangAdapter.notifyDataSetChanged();
					}
					break;

				// Case 96 asks the client to resend and clears islogin; case 98 does the same and
				// also counts the attempt in resendtimes.
				case 96:
					TimeData.getInstance().androidclient.reSend();
					TimeData.getInstance().islogin = false;
					break;

				case 97:
					TimeData.getInstance().islogin = false;
					loading.setVisibility(View.GONE);
					break;
				case 98:
					TimeData.getInstance().androidclient.reSend();
					TimeData.getInstance().islogin = false;
					TimeData.getInstance().resendtimes++;
					break;
				// Timeout: ends any load-more footer, hides loading, clears islogin so a new
				// request may start, and tells the user to retry.
				case 99:
					if (listView != null) {
						listView.stopLoadMore();
					}

					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
					Toast.makeText(QiangHaoActivity.this, "连接超时，请重试！", Toast.LENGTH_SHORT)
							.show();
					break;
				// Delayed reply from the lottery button in init; reopens the button for taps.
				case 100:
					isgocj = false;
					break;
				// Coin count refresh without the banner logic of case 4.
				case 101:
					if (coin != null) {
						coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
					}
					break;
				default:
					break;
				}
			}
		};
		return handler;
	}

	/**
	 * Posts an empty message with the given code to the static handler and works from any thread,
	 * because the Handler queues it to the thread that created it in init. Before init has run, it
	 * only logs.
	 */
	public static void sendHandlerMessage(int id) {
		if (handler != null) {
			Message m = new Message();
			m.what = id;
			handler.sendMessage(m);
		} else {
			System.out.println("get kaifulist false!");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Both databases are closed on pause; each DBHelper query opens its database again.
		dbHelper.cleanup();
		// Both databases are closed on pause. The shared static one is closed as well, even if
		// another instance still uses it.
		mylovedb.cleanup();
		MobclickAgent.onPause(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Message 4 is queued rather than run, so the coin count and banner update after onResume
		// returns.
		super.onResume();
		sendhandlerMessage(4);
		initBaseView();
		MobclickAgent.onResume(this);
	}

	/**
	 * 点击"免费抢号"按钮
	 * 
	 */
	public void onClickQiangHao() {
		// Rebinds the free list with a new adapter. If the list is empty, a network exists and no
		// request is in flight, it asks for the list and sets islogin. Later calls then skip the
		// request until a reply clears the flag.
		gonggao.setVisibility(View.VISIBLE);
		tasks.removeAll(tasks);

		for (QiangHao gamemsg : TimeData.getInstance().qianghaolist) {
			tasks.add(gamemsg);
		}
		gameAdapter = new MessageAdapter(this, R.layout.show_gamemessage, tasks);
		if (TimeData.getInstance().isqhover) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		listView.setPullRefreshEnable(false);
		listView.setAdapter(gameAdapter);
		gameAdapter.notifyDataSetChanged();
		if (TimeData.getInstance().qianghaolist.size() == 0) {
			if (Tools.isNetWork(con)) {
				if (!TimeData.getInstance().islogin) {
					TimeData.getInstance().androidclient.getQiangHao();
					loading.setVisibility(View.VISIBLE);
					TimeData.getInstance().islogin = true;
				}
			} else {
				Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

	}

	/**
	 * 更新抢号列表
	 * 
	 */
	private void updateQiangHao(int size) {
		// Passes the number of entries already held, so with 20 loaded rows the call is
		// UpdateQiangHao(20). islogin is set so other requests wait for the reply.
		if (Tools.isNetWork(con)) {
			TimeData.getInstance().androidclient.UpdateQiangHao(size);
			TimeData.getInstance().islogin = true;
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * 更新公会列表
	 * 
	 */
	private void updateGuild(int size) {
		// Unlike the free and limited updates, this one sends nothing while another request is
		// marked in flight.
		if (Tools.isNetWork(con)) {
			if (!TimeData.getInstance().islogin) {
				TimeData.getInstance().androidclient.UpdateGuild(size);
				TimeData.getInstance().islogin = true;
			}
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Same as updateQiangHao for the limited-time list; called from onLoadMore with the current
	 * list size.
	 */
	private void updateLimit(int size) {
		if (Tools.isNetWork(con)) {
			TimeData.getInstance().androidclient.UpdateLimit(size);
			TimeData.getInstance().islogin = true;
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	// ////////////////////动画相关变量////////////////////////////////////////////////////////////////////////////////

	private void initAnimation() {
		// Loads the alpha1 animation; each call adds another copy to anims.
		Animation anim4 = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.alpha1);
		anims.add(anim4);
	}

	/**
	 * For each ad title, the first qianghaolist entry whose title matches, ignoring case, goes
	 * into admap; later matches are skipped by the break. Titles with no match get no entry.
	 */
	public void initAdData() {
		for (int i = 0; i < adgamename.length; i++) {
			String gamename = adgamename[i];
			for (QiangHao qh : TimeData.getInstance().qianghaolist) {
				if (gamename.equalsIgnoreCase(qh.getTitle())) {
					admap.put(adgamename[i], qh);
					break;
				}
			}
		}

	}

	/**
	 * Replaces the whole content view, so all views found earlier are detached. loading is looked
	 * up again and hidden, and currentViewId records the layout for onKeyDown and returnclick.
	 */
	public void setCurrentView(int id) {
		System.out.println("curview:" + id);
		this.currentViewId = id;
		setContentView(id);
		loading = (LinearLayout) findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
	}

	/**
	 * Selects the limited-time tab and binds its list. If its radio button was not checked,
	 * checking it fires onCheckedChanged, which calls this method again and moves the pager. In
	 * that nested call the button is already checked, so it goes no deeper.
	 */
	public void gotolimitqh() {
		TimeData.getInstance().tabchange = false;
		System.out.println("get limit qh");
		btn2 = (RadioButton) findViewById(R.id.gonghui_btn);
		btn2.setChecked(true);

		// With no data and no network, it returns before the list is rebound. With a network, it
		// requests coins and the list, and the list stays empty until message 6 or 7 fills it.
		if (TimeData.getInstance().limitqianghaolist.size() == 0) {
			if (!Tools.isNetWork(con)) {
				Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			TimeData.getInstance().androidclient.getxmcoin();
			TimeData.getInstance().androidclient.getlimitqh();
			loading.setVisibility(View.VISIBLE);

		}

		limittasks.removeAll(limittasks);

		for (QiangHao qh : TimeData.getInstance().limitqianghaolist) {
			limittasks.add(qh);
		}
		ImageView coinimg = (ImageView) findViewById(R.id.coinimg);
		coinimg.setVisibility(View.VISIBLE);
		TextView coin = (TextView) findViewById(R.id.cointv);
		coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
		coin.setVisibility(View.VISIBLE);

		coinimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});
		coin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});
		gameAdapter = new MessageAdapter(this, R.layout.show_gamemessage,
				limittasks);
		// Found through the activity, so it is the qhsclist of whichever page is attached.
		listView = (XListView) findViewById(R.id.qhsclist);
		if (listView != null) {
			if (TimeData.getInstance().islimitqhover) {
				listView.setPullLoadEnable(false);
			} else {
				listView.setPullLoadEnable(true);
			}
			gameAdapter.notifyDataSetChanged();
			listView.setPullRefreshEnable(false);
			listView.setAdapter(gameAdapter);
			listView.setXListViewListener(this);
		}
	}

	/**
	 * Binds the guild list, first requesting it when empty, online and no request is in flight.
	 */
	public void gotogonghui() {
		System.out.println("gonghui");
		if (TimeData.getInstance().ghlist.size() == 0) {
			if (!Tools.isNetWork(con)) {
				Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			if (!TimeData.getInstance().islogin) {
				TimeData.getInstance().androidclient.getGuild();
				loading.setVisibility(View.VISIBLE);
				TimeData.getInstance().islogin = true;
			}
		}

		gonghuiAdapter = new GongHuiAdapter(this, R.layout.show_gonghui,
				TimeData.getInstance().ghlist);

		listView = (XListView) findViewById(R.id.qhsclist);
		if (TimeData.getInstance().isghover) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		listView.setPullRefreshEnable(false);
		listView.setAdapter(gonghuiAdapter);
		listView.setXListViewListener(this);
	}

	/**
	 * Reloads the stored codes from the database on each visit, so codes added elsewhere appear.
	 * Clearing islogin lets a later request go out.
	 */
	public void gotocunhao() {
		System.out.println("gonghui");
		TimeData.getInstance().chlist = dbHelper.findCunHaoAll();
		TimeData.getInstance().islogin = false;

		((RadioButton) findViewById(R.id.cunhao_btn)).setChecked(true);

		ImageView coinimg = (ImageView) findViewById(R.id.coinimg);
		coinimg.setVisibility(View.VISIBLE);
		TextView coin = (TextView) findViewById(R.id.cointv);
		coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
		coin.setVisibility(View.VISIBLE);

		coinimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});
		coin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});
		cunhaoAdapter = new CunHaoAdapter(this, R.layout.show_cunhaomain,
				TimeData.getInstance().chlist);

		// Taken from view4, the fourth page, because view3 has a list with the same id.
		listView = (XListView) view4.findViewById(R.id.chlist);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(cunhaoAdapter);
		listView.setXListViewListener(this);
	}

	/**
	 * Requests the subscription list only when it is empty, and binds an adapter over the shared
	 * dylist, so message 40's notify updates it in place.
	 */
	public void gotoDingYue() {
		System.out.println("DingYue");
		if (TimeData.getInstance().dylist.size() == 0) {
			TimeData.getInstance().androidclient.getSCList();
		}
		((RadioButton) findViewById(R.id.dingyue_btn)).setChecked(true);
		ImageView coinimg = (ImageView) findViewById(R.id.coinimg);
		coinimg.setVisibility(View.VISIBLE);
		TextView coin = (TextView) findViewById(R.id.cointv);
		coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
		coin.setVisibility(View.VISIBLE);

		coinimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});
		coin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});
		shoucangAdapter = new ShouCangAdapter(this, R.layout.show_shoucang,
				TimeData.getInstance().dylist);

		// view3 is the third page and holds the subscription list.
		listView = (XListView) view3.findViewById(R.id.chlist);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(shoucangAdapter);
		listView.setXListViewListener(this);
	}

	/**
	 * Selects the free tab and binds tasks to the first page's list; checking the radio button can
	 * re-enter through onCheckedChanged in the same way as gotolimitqh.
	 */
	public void gotoqianghao() {
		TimeData.getInstance().tabchange = false;
		RadioButton btn = (RadioButton) findViewById(R.id.quanbu_btn);
		btn.setChecked(true);

		ImageView coinimg = (ImageView) findViewById(R.id.coinimg);
		coinimg.setVisibility(View.VISIBLE);
		TextView coin = (TextView) findViewById(R.id.cointv);
		coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
		coin.setVisibility(View.VISIBLE);

		coinimg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});
		coin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});

		gameAdapter = new MessageAdapter(this, R.layout.show_gamemessage, tasks);
		listView = (XListView) view1.findViewById(R.id.freeqhlist);
		if (TimeData.getInstance().isqhover) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		listView.setPullRefreshEnable(false);
		listView.setAdapter(gameAdapter);
		listView.setXListViewListener(this);
		listView.returnLastPos(kaifupos);
	}

	/**
	 * Replaces the screen with the game detail layout and fills it from TimeData gameinfo. If the
	 * description is missing, it asks the client for it and shows loading instead. Back presses on
	 * this layout match neither branch of onKeyDown, so only the return button leaves it.
	 */
	public void gotoGameInfo() {
		System.out.println("gameinfo");
		setCurrentView(R.layout.gameinfo);
		ImageView imageview = (ImageView) findViewById(R.id.gamedesiamge);
		imageview.setImageBitmap(TimeData.getInstance().gameinfo.getGameicon());
		TextView gamename = (TextView) findViewById(R.id.gamedes_name);
		gamename.setText(TimeData.getInstance().gameinfo.getGamename());
		TextView gameleixing = (TextView) findViewById(R.id.gamedes_leixing);
		gameleixing.setText("类型："
				+ TimeData.getInstance().gameinfo.getGamebigtype());
		TextView gameticai = (TextView) findViewById(R.id.gamedes_ticai);
		gameticai.setText("题材："
				+ TimeData.getInstance().gameinfo.getTheme());
		TextView gamehuamian = (TextView) findViewById(R.id.gamedes_huamian);
		gamehuamian.setText("画面："
				+ TimeData.getInstance().gameinfo.getPicture());
		if (TimeData.getInstance().gameinfo.getGamecontext() != null) {
			WebView gamecontext = (WebView) findViewById(R.id.gamedes_context);
			gamecontext.getSettings().setJavaScriptEnabled(true);
			gamecontext.getSettings().setSupportZoom(true);
			gamecontext.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			gamecontext.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			BrowserSettings.getInstance().addObserver(
					gamecontext.getSettings());
			BrowserSettings.getInstance().update();
			// The HTML is passed through Tools.changeImageSrc and loaded with a null base URL.
			gamecontext.loadDataWithBaseURL(null, Tools.changeImageSrc(TimeData
					.getInstance().gameinfo.getGamecontext()), "text/html",
					"utf-8", null);
			gamecontext.invalidate();
		} else {
			loading.setVisibility(View.VISIBLE);
			TimeData.getInstance().androidclient
					.getGameContext(TimeData.getInstance().gameinfo
							.getGamename());
		}
		ImageButton kf_return = (ImageButton) findViewById(R.id.kf_return);
		kf_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the main screen in the same order as onCreate: content view, pager
				// pages, then init.
				setCurrentView(R.layout.gameqh);
				initViewPager();
				QiangHaoActivity.this.init();
			}
		});
	}

	/**
	 * Same behaviour as sendHandlerMessage; the two differ only in the case of one letter and in
	 * the log text.
	 */
	public static void sendhandlerMessage(int messageid) {
		if (handler != null) {
			Message message = new Message();
			message.what = messageid;
			handler.sendMessage(message);
		} else {
			System.out.println("sendhandlerMessage false!");
		}
	}

	public static Bitmap defaulIcon;

	// ////////////////////加载图片////////////////////////////////////////////////////////////////////////////////
	public static void getBitmap(String picurl, ImageView imageView) {
		// A relative path gets the server prefix, so "/img/a.png" becomes server plus
		// "/img/a.png". Anything starting with "http", which includes https, is used as it is.
		if (!picurl.startsWith("http")) {
			StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl = stringb.toString();
		}
		// The URL is stored as the view's tag before AsynImageLoader gets the view and the
		// placeholder icon.
		imageView.setTag(picurl);
		AsynImageLoader mImageAsynLoader = new AsynImageLoader(handler);
		mImageAsynLoader.loadBitmap(imageView, defaulIcon);
	}

	String tgmsg = "youxiqun";

	/**
	 * Pull-to-refresh is turned off on every list, so this method has nothing to do.
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * Extends the list of the current page. Without a search term it asks for more of the plain
	 * list, offset by the rows held. With a term it asks for more search results with type 0 for
	 * free or 1 for limited. The subscription and code pages have load-more turned off.
	 */
	@Override
	public void onLoadMore() {
		if (viewstate == 0) {
			// 免费抢号页面
			if ("".equalsIgnoreCase(temsearchgift)) {
				updateQiangHao(TimeData.getInstance().qianghaolist.size());
			} else {
				TimeData.getInstance().androidclient.SearchGift(temsearchgift,
						0, TimeData.getInstance().searchgift.size());
				loading.setVisibility(View.VISIBLE);
			}
		} else if (viewstate == 1) {
			// 限时抢号页面
			if ("".equalsIgnoreCase(temsearchgift)) {
				updateLimit(TimeData.getInstance().limitqianghaolist.size());
			} else {
				TimeData.getInstance().androidclient.SearchGift(temsearchgift,
						1, TimeData.getInstance().searchgift.size());
				loading.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Maps each tab to a viewstate and a page: free 0 and page 0, limited 1 and page 1,
	 * subscriptions 3 and page 2, codes 2 and page 3. setCurrentItem fires onPageSelected when the
	 * page changes, so the goto method can run twice for one switch.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		TextView tishitv = (TextView) findViewById(R.id.cunhaotishi);
		switch (checkedId) {
		case R.id.quanbu_btn:
			viewstate = 0;
			gotoqianghao();
			viewPager.setCurrentItem(0);
			tishitv.setVisibility(View.GONE);
			break;
		case R.id.gonghui_btn:
			viewstate = 1;
			gotolimitqh();
			viewPager.setCurrentItem(1);
			tishitv.setVisibility(View.GONE);
			MobclickAgent.onEvent(QiangHaoActivity.this, "limitqd!", "pass", 2);
			break;
		case R.id.dingyue_btn:
			viewstate = 3;
			gotoDingYue();
			viewPager.setCurrentItem(2);
			MobclickAgent.onEvent(QiangHaoActivity.this, "dingyue!", "pass", 2);
			tishitv.setVisibility(View.GONE);
			break;
		case R.id.cunhao_btn:
			viewstate = 2;
			tishitv.setVisibility(View.VISIBLE);
			gotocunhao();
			viewPager.setCurrentItem(3);
			MobclickAgent.onEvent(QiangHaoActivity.this, "cunhao!", "pass", 2);
			break;
		default:
			break;
		}
	}

	/**
	 * isexit marks the 1500 ms window after the first back press; exiting makes sure ExitGame is
	 * called once.
	 */
	public boolean isexit = false;
	boolean exiting = false;

	/**
	 * On the main layout, the first back shows a toast and starts a 1500 ms timer whose task
	 * clears isexit. A second back inside that window calls ExitGame. On the detail layout, it
	 * rebuilds the main screen and reselects the tab.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentViewId == R.layout.gameqh) {
				if (!isexit) {
					isexit = true;
					Toast toast = Toast.makeText(this, "再按一次退出!",
							Toast.LENGTH_SHORT);
					toast.show();
					tExit = null;
					tExit = new Timer();
					task = null;
					task = new TimerTask() {
						@Override
						public void run() {
							tExit.cancel();
							isexit = false;
						}
					};
					tExit.schedule(task, 1500);

				} else {
					if (!exiting) {
						MainActivity.ExitGame();
						exiting = true;
					}
				}
			} else if (currentViewId == R.layout.qianghaoinfo) {
				setCurrentView(R.layout.gameqh);
				initViewPager();
				if (viewstate == 1) {
					init();
					// Posted after init, so the message reaches the new handler and its views
					// rather than the replaced ones.
					sendHandlerMessage(30);
				} else {
					init();
					sendHandlerMessage(31);
				}
			}
		}
		// Back is always consumed, so the default back handling never finishes this activity;
		// leaving goes through ExitGame. Other keys are left to the system.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * From the detail layout it rebuilds the main screen like the back key. Otherwise, if a page
	 * other than free is showing, it switches to the free page through message 31 and the radio
	 * button.
	 */
	public void returnclick() {
		if (currentViewId == R.layout.qianghaoinfo) {
			setCurrentView(R.layout.gameqh);
			initViewPager();
			if (viewstate == 1) {
				init();
				sendHandlerMessage(30);
			} else {
				init();
				sendHandlerMessage(31);
			}

		} else {
			if (viewstate != 0) {
				sendHandlerMessage(31);
				viewstate = 0;
				RadioButton rb = (RadioButton) findViewById(R.id.quanbu_btn);
				rb.setChecked(true);

			}
		}
	}

	private boolean isgocj = false;

	public void startDownload(String url) {
	}

	/**
	 * Deletes one stored code after confirmation. pos is captured when the row is bound. The code
	 * is deleted from the database by its text, then removed from chlist as an object, which drops
	 * the first equal element, and the adapter is notified.
	 */
	public class DeleteClick implements View.OnClickListener {
		int pos;

		public DeleteClick(int index) {
			pos = index;
		}

		@Override
		public void onClick(View v) {
			Dialog dialog = null;
			if (dialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(QiangHaoActivity.this);
				builder.setMessage("确认删除?");

				builder.setTitle(TimeData.getInstance().chlist.get(pos).getGamename());

				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dbHelper.deleteCunHao(TimeData.getInstance().chlist.get(pos).getCardinfo());
								TimeData.getInstance().chlist.remove(TimeData.getInstance().chlist.get(pos));
								cunhaoAdapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog = builder.create();
			}
			dialog.show();
		}
	}

	/**
	 * Shows a confirmation dialog and copies the given text to the clipboard when its button is
	 * pressed; used for guild QQ numbers and for stored codes.
	 */
	public class gonghuiClick implements View.OnClickListener {
		String qqqun = " ";

		public gonghuiClick(String qq) {
			this.qqqun = qq;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(QiangHaoActivity.this);
			builder.setMessage("复制成功！");
			// Back does not close it, so the code is copied whenever the dialog is shown.
			builder.setCancelable(false);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clip.setText(qqqun);
							iscardinfoget = false;
							isanimover = false;
						}
					});
			builder.create().show();
		}
	}

	// ///////////////////////村号验证/////////////////////////////////////////////////////////////////////////////////////////
	public void showYZDialog(int type) {
		// Kept in the field so message 33 can dismiss it. type is captured by the listeners below.
		dialog = new Dialog(QiangHaoActivity.this, R.style.MyDialog);
		dialog.setContentView(R.layout.mydialog);
		TextView view = (TextView) dialog.findViewById(R.id.changeimg);
		yzimg = (ImageView) dialog.findViewById(R.id.yzimg);
		Button qd_btn = (Button) dialog.findViewById(R.id.dialog_button_ok);
		Button qx_btn = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		// Tapping the image asks for a new verification image; it arrives as message 28.
		yzimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeData.getInstance().androidclient.getCardYanZheng(
						TimeData.getInstance().cardinfoid, type);
			}
		});

		final EditText yzedit = (EditText) dialog.findViewById(R.id.yzedit);
		qd_btn.setText("确定");
		// Sends the typed text with cardinfoid and type; the dialog stays open until message 33 or
		// cancel.
		qd_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String yzstr = yzedit.getText().toString();
				TimeData.getInstance().androidclient.ReturnYanZheng(
						TimeData.getInstance().cardinfoid, yzstr, type);
			}
		});
		qx_btn.setText("取消");
		qx_btn.setVisibility(View.VISIBLE);
		qx_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	// /////////////////////////////村号的适配器////////////////////////////////////////////////////////////////////////////////////
	public class CunHaoAdapter extends ArrayAdapter<CardNum> {
		/**
		 * Holds the list passed in and counts from it, so removing from chlist and notifying shows
		 * the change. Rows reuse convertView, and listeners are set again on each bind so a
		 * recycled row acts on its current position.
		 */
		private List<CardNum> items;

		public CunHaoAdapter(Context context, int textViewResourceId,
				List<CardNum> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<CardNum> getItems() {
			return items;
		}

		public void setItems(List<CardNum> items) {
			this.items = items;
		}

		@Override
		public CardNum getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private final Context context;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_cunhaomain, null);
			}
			final CardNum task = items.get(position);
			TextView gamename = (TextView) itemView.findViewById(R.id.kf_gamename);
			gamename.setText(task.getGamename());
			TextView usehao = (TextView) itemView.findViewById(R.id.usehao);
			usehao.setText("激活码：" + task.getCardinfo());
			ImageButton fuzhi = (ImageButton) itemView.findViewById(R.id.fuzhi);
			fuzhi.setOnClickListener(new gonghuiClick(task.getCardinfo()));
			ImageButton shanchu = (ImageButton) itemView.findViewById(R.id.shanchu);
			shanchu.setOnClickListener(new DeleteClick(position));

			return itemView;
		}
	}

	// ////////////////广告点击栏目////////////////////////////////////////////////////////////////////////////////////////////////
	public class ADOnClick implements View.OnClickListener {
		/**
		 * Puts the ad URL in starturl only while the tab switch runs, then sets it back to
		 * baseurl.
		 */
		public String adurl = "";

		public ADOnClick(String url) {
			adurl = url;
		}

		@Override
		public void onClick(View v) {
			System.out.println("adclick!!!");
			TimeData.getInstance().starturl = adurl;
			MainActivity.btn3.setChecked(true);
			MainActivity.mHost.setCurrentTabByTag("PUBU");
			TimeData.getInstance().starturl = TimeData.getInstance().baseurl;
		}

	}

	// ////////////////公会的适配器////////////////////////////////////////////////////////////////////////////////////////////////
	public class GongHuiAdapter extends ArrayAdapter<Guild> {
		/**
		 * Rows show title and area, the server open time, the QQ group, the slogan and an icon;
		 * the button copies the QQ group through gonghuiClick.
		 */
		private List<Guild> items;

		public GongHuiAdapter(Context context, int textViewResourceId,
				List<Guild> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<Guild> getItems() {
			return items;
		}

		public void setItems(List<Guild> items) {
			this.items = items;
		}

		@Override
		public Guild getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private final Context context;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_gonghui, null);
			}
			Guild task = items.get(position);
			TextView gamename = (TextView) itemView.findViewById(R.id.kf_gamename);
			gamename.setText(task.getTitle() + "-" + task.getAreaname());

			TextView kftime = (TextView) itemView.findViewById(R.id.kf_kftime);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("开服时间:");
			Date date = new Date();

			// The entry time is in seconds and is turned into milliseconds, so 86400 becomes
			// 86400000.
			date.setTime(task.getTime() * 1000L);

			String zhou = Tools.DateToWeek(date);
			Date today = new Date();
			// Built from today's fields with the day plus one, so Date rolls it over into the next
			// month or year.
			Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
			if (date.getYear() == today.getYear()
					&& date.getMonth() == today.getMonth()
					&& date.getDate() == today.getDate()) {
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append("今日");
				stringBuilder.append(format.format(date));
				stringBuilder.append(" " + zhou);
			} else if (date.getYear() == tomorrow.getYear()
					&& date.getMonth() == tomorrow.getMonth()
					&& date.getDate() == tomorrow.getDate()) {
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append("明日");
				stringBuilder.append(format.format(date));
				stringBuilder.append(" " + zhou);
			} else {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append(format.format(date));
				stringBuilder.append(" " + zhou);
			}
			kftime.setText(stringBuilder.toString());

			TextView qqqun = (TextView) itemView.findViewById(R.id.qqqun);
			qqqun.setText("QQ群：" + task.getQq());
			TextView kouhao = (TextView) itemView.findViewById(R.id.kouhao);
			kouhao.setText(task.getSlogan());
			ImageView gameicon = (ImageView) itemView.findViewById(R.id.kf_gameicon);
			// Three-level icon lookup: the bitmap held on the item, then the disk cache, then the
			// network. A disk hit is stored on the item so later binds skip the read.
			if (task.getGhpic() != null) {
				gameicon.setBackgroundDrawable(new BitmapDrawable(task.getGhpic()));
			} else {
				String imagename = Tools.getImageName(task.getPicurl());
				Bitmap tembitmap = Tools.ReadBitmap(imagename);
				if (tembitmap != null) {
					task.setGhpic(tembitmap);
					gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
				} else {
					getBitmap(task.getPicurl(), gameicon);
				}
			}
			ImageButton gonghuibtn = (ImageButton) itemView.findViewById(R.id.gonghuibtn);
			gonghuibtn.setOnClickListener(new gonghuiClick(task.getQq()));
			return itemView;
		}
	}

	// //////////////////////ListView adapter相關////////////////////////////////////////////////////////////////////////////////////////
	public class MessageAdapter extends ArrayAdapter<KaiFuMessage> {
		/**
		 * Rows show name, open time, coin cost, interest count, icon and a type badge. Entries in
		 * state 0 open the detail screen on tap; others show a different button and ignore taps.
		 */
		private List<KaiFuMessage> items;

		public MessageAdapter(Context context, int textViewResourceId,
				List<KaiFuMessage> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<KaiFuMessage> getItems() {
			return items;
		}

		public void setItems(List<KaiFuMessage> items) {
			this.items = items;
		}

		@Override
		public KaiFuMessage getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private final Context context;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_gamemessage, null);
			}

			final KaiFuMessage task = items.get(position);
			final String title = task.getGamename();
			TextView gamename = (TextView) itemView.findViewById(R.id.kf_gamename);
			gamename.setText(task.getGamename());

			TextView kftime = (TextView) itemView.findViewById(R.id.kf_kftime);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("开服时间:");
			Date date = new Date();

			date.setTime(task.getKftime() * 1000L);

			String zhou = Tools.DateToWeek(date);
			Date today = new Date();
			Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
			// Today and tomorrow are compared in the device's zone through the Date getters; the
			// time and the full date string are formatted in GMT+8. Tomorrow rolls over into the next month
			// and year, so on the last day of a month an entry for the 1st shows 明日.
			if (date.getYear() == today.getYear()
					&& date.getMonth() == today.getMonth()
					&& date.getDate() == today.getDate()) {
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append("今日");
				stringBuilder.append(format.format(date));
				stringBuilder.append(" " + zhou);
			} else if (date.getYear() == tomorrow.getYear()
					&& date.getMonth() == tomorrow.getMonth()
					&& date.getDate() == tomorrow.getDate()) {
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append("明日");
				stringBuilder.append(format.format(date));
				stringBuilder.append(" " + zhou);
			} else {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append(format.format(date));
				stringBuilder.append(" " + zhou);
			}
			kftime.setText(stringBuilder.toString());

			TextView needcoin = (TextView) itemView
					.findViewById(R.id.coins);
			// The coin line appears only for a positive cost; zero or less hides it.
			if (task.getCoins() > 0) {
				needcoin.setVisibility(View.VISIBLE);
				needcoin.setText("需熊猫币：" + task.getCoins());
			} else {
				needcoin.setVisibility(View.GONE);
			}

			TextView interestnum = (TextView) itemView
					.findViewById(R.id.kf_interestnum);
			StringBuilder stringBuilder2 = new StringBuilder();
			stringBuilder2.append(task.getInterestnum());
			stringBuilder2.append("人感兴趣");
			interestnum.setText(stringBuilder2.toString());
			ImageView gameicon = (ImageView) itemView
					.findViewById(R.id.kf_gameicon);
			gameicon.setBackgroundDrawable(new BitmapDrawable(defaulIcon));
			if (task.getGameicon() != null) {
				gameicon.setBackgroundDrawable(new BitmapDrawable(task.getGameicon()));
			} else {
				String imagename = Tools.getImageName(task.getPicurl());
				Bitmap tembitmap = Tools.ReadBitmap(imagename);
				if (tembitmap != null) {
					task.setGameicon(tembitmap);
					gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
				} else {
					getBitmap(task.getPicurl(), gameicon);
				}
			}

			ImageView gametype = (ImageView) itemView.findViewById(R.id.kf_gametype);
			// A typeid2 of "0" picks the badge from typeid, 3 or 8, and other typeid values leave
			// the image unchanged. Any other typeid2 gets the combined badge.
			if ("0".equalsIgnoreCase(task.getTypeid2())) {

				if (task.getTypeid() == 3) {
					gametype.setImageResource(R.drawable.icon_pc);
				} else if (task.getTypeid() == 8) {
					gametype.setImageResource(R.drawable.icon_mobile);
				}
			} else {
				gametype.setImageResource(R.drawable.icon_pcmob);
			}

			ImageButton gotogamedes = (ImageButton) itemView.findViewById(R.id.gotogamedes);
			// The same listener is set on the button, the icon and the whole row, so any of them
			// opens the detail screen.
			if (task.getState() == 0) {
				gotogamedes.setImageResource(R.drawable.btn_bg);
				gotogamedes.setOnClickListener(new qhButtonListener(task
						.getId(), task.getTitle(), task.getRegurl(), title, task.getCoins()));
				gameicon.setOnClickListener(new qhButtonListener(task.getId(),
						task.getTitle(), task.getRegurl(), title, task.getCoins()));
				itemView
						.setOnClickListener(new qhButtonListener(task.getId(),
								task.getTitle(), task.getRegurl(), title, task.getCoins()));

			} else {
				gotogamedes.setImageResource(R.drawable.yjs_btn);
				gotogamedes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				gameicon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				// The row loses its click listener, and the button and icon get empty ones, so a
				// recycled row cannot open an entry that is not in state 0.
				itemView.setOnClickListener(null);

			}
			return itemView;
		}
	}

	/**
	 * Opens QiangHaoInfoMainActivity for one entry, carrying id, name, title, download URL, coin
	 * cost and the current viewstate. The one-argument constructor leaves id and coins at 0 and
	 * the strings other than name at null.
	 */
	public class qhButtonListener implements View.OnClickListener {
		private long id;

		private String xiazaiurl;
		private String name;
		private String title;
		private int coins;

		public qhButtonListener(long id, String name, String xiazaiurl,
				String title, int coins) {
			this.id = id;
			this.coins = coins;
			this.name = name;
			this.xiazaiurl = xiazaiurl;
			this.title = title;
		}

		public qhButtonListener(String name) {
			this.name = name;
		}

		@Override
		public void onClick(View v) {

			// Without a network it only shows a toast.
			if (Tools.isNetWork(con)) {
				Intent intent = new Intent();
				intent.setClass(QiangHaoActivity.this,QiangHaoInfoMainActivity.class);
				intent.putExtra("id", this.id);
				intent.putExtra("name", this.name);
				intent.putExtra("title", this.title);
				intent.putExtra("downurl", xiazaiurl);
				intent.putExtra("viewstate", viewstate);
				// A paid entry is grabbed with its coins (type 1).
				intent.putExtra("coins", coins);
				con.startActivity(intent);
			} else {
				Toast toast = Toast
						.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * one is the slide distance between adjacent tabs and is fixed when the listener is built.
	 * With bmpW 253 and offset 1, one is 255, so going from page 0 to page 2 slides the indicator
	 * from 0 to 510 px.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			System.out.println("arg0:" + arg0 + "offset:" + offset);
			Animation animation = new TranslateAnimation(one * currIndex, one
					* arg0, 0, 0);
			// Fill-after keeps the indicator where the slide ends, because the view itself is not
			// moved.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			imageIndex.startAnimation(animation);
			// Stored before the goto calls, so the next slide starts from this page.
			currIndex = arg0;
			TextView tishitv = (TextView) findViewById(R.id.cunhaotishi);
			System.out.println("id:" + viewPager.getCurrentItem());
			// Mirrors onCheckedChanged: page 0 is viewstate 0, 1 is 1, 2 is 3 and 3 is 2. The goto
			// methods check the matching radio button, which can call back into onCheckedChanged.
			if (viewPager.getCurrentItem() == 0) {
				viewstate = 0;
				gotoqianghao();
				tishitv.setVisibility(View.GONE);
			} else if (viewPager.getCurrentItem() == 1) {
				viewstate = 1;
				gotolimitqh();
				tishitv.setVisibility(View.GONE);
				MobclickAgent.onEvent(QiangHaoActivity.this, "limitqd!", "pass",
						2);
			} else if (viewPager.getCurrentItem() == 2) {
				viewstate = 3;
				gotoDingYue();
				MobclickAgent.onEvent(QiangHaoActivity.this, "dingyue!",
						"pass", 2);
				tishitv.setVisibility(View.GONE);
			} else if (viewPager.getCurrentItem() == 3) {
				viewstate = 2;
				gotocunhao();
				MobclickAgent.onEvent(QiangHaoActivity.this, "cunhao!", "pass",
						2);
				tishitv.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * All pages stay in mListViews. instantiateItem adds the stored view to the container and
	 * returns it as the page key, so isViewFromObject is a plain identity check.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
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
			return arg0 == arg1;
		}
	}

	/**
	 * 设置滑动条的宽度为屏幕的1/4
	 */
	private void InitImageView() {
		// Sizes the tab indicator to a quarter of the screen width minus Tools.getPx(20). If that
		// is 60 px on a 1080 px screen, screenW is 1020 and bmpW is (1020 - 5) / 4 = 253. offset
		// ends at 1 as the left margin, and the height is Tools.getPx(2).
		imageIndex = (ImageView) findViewById(R.id.top_img_index);
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.qh_jp_0)
				.getWidth() + Tools.getPx(18);
		System.out.println("bmpwW:" + bmpW);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels - Tools.getPx(20);
		offset = (screenW / 4 - bmpW) / 2;
		bmpW = (screenW - 5) / 4;
		offset = 1;
		System.out.println("offset:" + offset);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bmpW,
				Tools.getPx(2));
		lp.setMargins(offset, 0, 0, 0);
		imageIndex.setLayoutParams(lp);
	}

	/**
	 * Starts a download from giftaddress; a null or empty address does nothing.
	 */
	public class xiazaiListener implements View.OnClickListener {
		String giftaddress;
		String gamename;
		GameInfo gameinfo;

		public xiazaiListener(GameInfo gameinfo, String giftaddress) {
			this.giftaddress = giftaddress;
			this.gameinfo = gameinfo;
		}

		@Override
		public void onClick(View v) {
			if (giftaddress != null && !"".equalsIgnoreCase(giftaddress)) {
				// Online, it reports the prepare count and logs a download event first.
				if (Tools.isNetWork(con)) {
					TimeData.getInstance().androidclient.addPrepareNum(gamename);
					Tools.MyDownEvent(con,TimeData.getInstance().gameinfo.getGamename(), "抢号详情页面 ");
				}
				// With isnotice off, it opens the URL in the stock browser class, and if that
				// throws, in any app that handles the view intent. With isnotice on, it starts
				// downService with a new id from downid.
				if (!TimeData.getInstance().isnotice) {
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri content_url = Uri.parse(giftaddress);
						intent.setData(content_url);
						intent.setClassName("com.android.browser",
								"com.android.browser.BrowserActivity");
						startActivity(intent);
					} catch (Exception e) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri content_url = Uri.parse(giftaddress);
						intent.setData(content_url);
						startActivity(intent);
					}
				} else {
					GameManagement gm = new GameManagement();
					gm.setTitle(TimeData.getInstance().gameinfo.getGamename());
					gm.setPicurl(TimeData.getInstance().gameinfo.getPicurl());
					gm.setUrl(giftaddress);

					// downid is incremented before use, so each download gets the next id, and the
					// same id goes into the service extras.
					TimeData.getInstance().downid++;
					gm.setId(TimeData.getInstance().downid);
					Intent updateIntent = new Intent(QiangHaoActivity.this,
							downService.class);
					updateIntent.putExtra("titleId", TimeData.getInstance().downid);
					updateIntent.putExtra("name", gm.getTitle());
					updateIntent.putExtra("url", gm.getUrl());
					updateIntent.putExtra("picurl", gm.getPicurl());
					startService(updateIntent);
				}
				Toast toast = Toast.makeText(con, "开始下载!", Toast.LENGTH_LONG);
				toast.show();
			}

		}
	}

	// ///////////////////收藏相关///////////////////////////////////////////////////////
	public class ShouCangAdapter extends ArrayAdapter<ShouCang> {
		/**
		 * Rows show icon, name and subscription date; delete asks showDingYue with 1 and the
		 * entry's id.
		 */
		private List<ShouCang> items;

		public ShouCangAdapter(Context context, int textViewResourceId, List<ShouCang> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<ShouCang> getItems() {
			return items;
		}

		public void setItems(List<ShouCang> items) {
			this.items = items;
		}

		@Override
		public ShouCang getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		private final Context context;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_shoucang, null);
			}

			final ShouCang task = items.get(position);
			ImageView gameicon = (ImageView) itemView.findViewById(R.id.kf_gameicon);
			if (task.getScbitmap() != null) {
				gameicon.setBackgroundDrawable(new BitmapDrawable(task.getScbitmap()));
			} else {
				String imagename = Tools.getImageName(task.getPicurl());
				Bitmap tembitmap = Tools.ReadBitmap(imagename);
				if (tembitmap != null) {
					task.setScbitmap(tembitmap);
					gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
				} else {
					getBitmap(task.getPicurl(), gameicon);
				}
			}

			TextView gamename = (TextView) itemView.findViewById(R.id.kf_gamename);
			gamename.setText(task.getGamename());

			TextView kftime = (TextView) itemView.findViewById(R.id.kf_kftime);
			Date date = new Date();

			// Seconds to milliseconds, as in the other adapters; only the date is shown, formatted
			// in GMT+8.
			date.setTime(task.getTime() * 1000L);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			kftime.setText("订阅时间:" + format.format(date).toString());
			ImageButton shanchu = (ImageButton) itemView
					.findViewById(R.id.shanchu);
			shanchu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDingYue("是否取消订阅该游戏？", 1, task.getId());
				}
			});
			return itemView;
		}
	}

	// ///////////////////////////////////////////////////////////

	public void showTuiSong(String str) {
		// Shows the push text in a dialog whose two buttons both just dismiss it; any exception
		// while building it is printed and the dialog is skipped.
		try {
			final Dialog dialog = new Dialog(con, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_ts);
			TextView title_dialog = (TextView) dialog
					.findViewById(R.id.dialog_text);
			TextView bind = (TextView) dialog.findViewById(R.id.dia_bind);
			TextView exit = (TextView) dialog.findViewById(R.id.dia_exit);
			title_dialog.setText(str);
			bind.setText("确 定");
			bind.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			exit.setVisibility(View.VISIBLE);
			exit.setText("取消");
			exit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ///////////////////////////////////////////////////////////

	public void getADPic(ImageView imgview, ADData addata) {
		// A disk-cached ad image is stored on the ad item and used at once; otherwise getBitmap
		// loads it over the network into the view.
		String imagename = Tools.getImageName(addata.getImg());
		Bitmap tembitmap = Tools.ReadBitmap(imagename);
		if (tembitmap != null) {
			addata.setPic(tembitmap);
			imgview.setBackgroundDrawable(new BitmapDrawable(tembitmap));
		} else {
			getBitmap(addata.getImg(), imgview);
		}

	}

	/**
	 * Same URL prefixing and tagging as getBitmap, but the loading goes through AsynImageLoader2.
	 */
	public static void getBitmap2(String picurl, ImageView imageView) {
		if (!picurl.startsWith("http")) {
			StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl = stringb.toString();
		}
		imageView.setTag(picurl);
		AsynImageLoader2 mImageAsynLoader = new AsynImageLoader2(handler);
		mImageAsynLoader.loadBitmap(imageView, defaulIcon);
	}

}
