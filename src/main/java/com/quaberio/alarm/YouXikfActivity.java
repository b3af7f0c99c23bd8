/*
 * Hosts the open-server screen. It shows three tabs, each a page made from an embedded activity,
 * and it can swap its whole content to a detail layout for one game. Background work reports back
 * by posting numbered messages to the static handler, whose cases refresh adapters and web views
 * from the shared TimeData singleton and clear its islogin busy flag. Follow buttons add or remove
 * rows in the DBHelper store and TimeData.mylovelist, and set or cancel a wake-up alarm for the
 * game's opening time. The layout must be set before init runs, because init looks up views in the
 * tab layout and starts the pages through the LocalActivityManager.
 */
package com.quaberio.alarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.download.downService;
import com.quaberio.dto.GameInfo;
import com.quaberio.dto.KaiFuMessage;
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.model.GameNews;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the XListView listener so that pulling up on the detail list (listView2, wired in
 * init3) calls onLoadMore; pull-to-refresh is switched off there, so onRefresh has nothing to do.
 */
public class YouXikfActivity extends BaseActivity implements XListView.IXListViewListener
{
	/**
	 * Static reference to the instance last created, set in onCreate; the listeners and static
	 * helpers use it for toasts and startActivity, and the next onCreate replaces it.
	 */
	public static Context con;
	/**
	 * Created in onCreate and kept static so that sendhandlerMessage and getBitmap can reach it
	 * without an instance; it stays null until the first onCreate, and sendhandlerMessage then
	 * only logs.
	 */
	public static Handler handler;
	/**
	 * listView2 is bound in init3; handler cases 99 and 3 null-check these lists because a message
	 * can arrive while the layout holding them has not been built.
	 */
	private XListView listView, listView2,listView3;
	private MessageAdapter gameAdapter;
	/**
	 * Backing rows for the open-server list. init2 and messages 5 and 12 empty it in place and
	 * refill it, so an adapter wrapping this same list object shows the new rows after
	 * notifyDataSetChanged.
	 */
	private List<KaiFuMessage> tasks = new ArrayList<KaiFuMessage>();
	/**
	 * Rebuilt by message 3 from TimeData.mylovelist in the same order; myloveListener later
	 * removes from this list and from mylovelist at one row index, so the two must stay aligned.
	 */
	private List<GameDes> mylovetasks = new ArrayList<GameDes>();
	private GameDesAdapter gamedesAdapter;
	private MyLoveAdapter myloveAdapter;
	private GonglueAdapter gonglueAdapter;	
	/**
	 * Row position handed to listView3.returnLastPos in messages 7 and 15, so the guide and news
	 * lists scroll back to where the user was after new rows arrive.
	 */
	private int gongluepos;
	/**
	 * Message 3 sets this to 3. MessageAdapter checks for the value 4, which hides the preparation
	 * count and wires the row button to qhButtonListener instead of the detail listener.
	 */
	private int showtype = 0;
	private int mainshowtype = 0;
	/**
	 * Decoded on each onCreate and used by getBitmap as the placeholder that AsynImageLoader
	 * receives while an icon downloads.
	 */
	public static Bitmap defaulIcon;
	/**
	 * Captured once, when the instance is built; gameDesListener compares opening times against
	 * this fixed moment, while the adapters make a fresh Date for each row.
	 */
	Date today = new Date();
	/**
	 * True until the first onResume, which marks TimeData busy (islogin) once and then clears this
	 * flag so later resumes skip that step.
	 */
	public boolean isfirse = true;
	/**
	 * Static and lazily created by init2 or message 3; those callers run establishDb before any
	 * query or update.
	 */
	public static DBHelper mylovedb;
	private boolean isEmpty = true; 
	private boolean isxinwengame = true;
	private boolean isgongluegame = true;
	/**
	 * Runs the three tab pages as embedded activities. onCreate, onPause and onResume forward
	 * their lifecycle calls to it, and iniVariable starts the pages through it, so it must exist
	 * before init.
	 */
	LocalActivityManager manager = null;
	/**
	 * Layout id last passed to setCurrentView; onStart, onRestart, returnclick and the back key
	 * branch on it to decide whether to rebuild the tab layout.
	 */
	private int currentViewId;
	/**
	 * Base id for the tab radio buttons: tab i gets id _id + i. The checked-change listener
	 * subtracts it to get the page index, and onPageSelected adds it to find the button; for
	 * example, page 2 maps to id 1002.
	 */
	private int _id = 1000;
	
	private RadioGroup myRadioGroup;	
	private HorizontalScrollView mHorizontalScrollView;	
	/**
	 * Left edge of the radio last checked, in pixels; it is the start point of the next indicator
	 * slide and is updated after each change.
	 */
	private float mCurrentCheckedRadioLeft;	
	private ViewPager mViewPager;// 内容	
	/**
	 * Decor views of the three embedded page activities, indexed by page; they are built once per
	 * init and re-attached by MyPagerAdapter.
	 */
	private ArrayList<View> mViews;	
	private LinearLayout layout;
	private LinearLayout titleLayout;
	private ImageView mImageView;
	/**
	 * One map per tab, holding "id" and "title"; its order sets both the radio order and the page
	 * index used by iniVariable.
	 */
	private  List< Map<String, Object>> titleList = new ArrayList<Map<String, Object>>();
	
	
	
	
	/**
	 * Order matters: con and the layout must be set before init looks up views, the handler before
	 * anything can post to it, and the activity manager must be created and dispatched before init
	 * starts the pages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		con = this;
		setCurrentView(R.layout.gamekf);
		// Placeholder icon that getBitmap hands to AsynImageLoader while an image loads.
		defaulIcon = BitmapFactory.decodeResource(getResources(), R.drawable.auto_serial_image_bg);
		handler=createHandler();
		initBaseView();
		
			// The true argument puts the manager in single mode, which keeps one embedded activity
			// resumed at a time.
			manager = new LocalActivityManager(this, true);
			manager.dispatchCreate(savedInstanceState);
			init();
			// Set after init, so it also overrides any page index the embedded page activities may
			// have set while starting.
			TimeData.getInstance().pageindex = 1;
	}
	
	
	/*
	 * 开服信息列表初始化
	 */
	public void init()
	{
		// getTitleInfo fills titleList before initGroup builds a radio per entry; initGroup
		// assigns mViewPager before iniListener and iniVariable use it; page 0 is selected last,
		// once the adapter is attached. Re-running this after setCurrentView(R.layout.gamekf)
		// rebuilds the tabs against the fresh layout.
		getTitleInfo();
		initGroup();		
		initBaseView();
		iniListener();		
		iniVariable();
		mViewPager.setCurrentItem(0);
	}
	
	
	protected void onStart()
	{
		super.onStart();
		// Coming back while the detail layout is showing switches back to the tab layout and
		// rebuilds it.
		if(currentViewId==R.layout.kfdes)
	    	{
	    	setCurrentView(R.layout.gamekf);
	    	init();
	    	}
	    System.out.println("start ");
	}


	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the embedded page activities whether this pause ends the host, so they
		// can finish together with it.
		manager.dispatchPause(isFinishing());
		  // Paired with MobclickAgent.onResume in onResume for the analytics session.
		  MobclickAgent.onPause(this);
		}
	
	protected void onRestart()
	{
		super.onRestart();
		// Same check as onStart: a restart that finds the detail layout showing returns to the tab
		// layout.
		if(currentViewId==R.layout.kfdes)
	    	{
	    	setCurrentView(R.layout.gamekf);
	    	init();
	    	}
	    System.out.println(" restart ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pages resume and pause with the tab; in single mode that is the last one started,
		// 我的关注, which then shows the current follows.
		manager.dispatchResume();
		// Looks up the base views again, since the content may have been swapped while the
		// activity was away.
		initBaseView();
		// Pending follow ids in myloveid trigger message 3, which marks those follows and rebuilds
		// the follow list.
		if(TimeData.getInstance().myloveid.size()>0)
		{
			Message message = new Message();
			message.what = 3;
			this.getHandler().sendMessage(message);
		}
		if(isfirse)
		{
			// The first resume marks TimeData busy; handler messages clear the flag when a
			// response arrives.
			TimeData.getInstance().islogin=true;
			isfirse=false;
		}
		MobclickAgent.onResume(this);
	}
	
	
	public void init2()
	{
		// Lazy creation; message 3 uses the same check, so whichever runs first creates the store.
		if(mylovedb==null)
			mylovedb = new DBHelper(this);
		mylovedb.establishDb();
		// mylovedb 数据库 查询mylove
		TimeData.getInstance().mylovelist = mylovedb.findMyloveAll();
		TimeData.getInstance().timetasks = mylovedb.findAll();
		System.out.println("timetasks size:"+TimeData.getInstance().timetasks.size());
				
		// removeAll(tasks) empties the list in place, keeping the same object that adapters may
		// wrap.
		tasks.removeAll(tasks);
		for(int i=0;i<TimeData.getInstance().kaifulist.size();i++)
		{
			tasks.add(TimeData.getInstance().kaifulist.get(i));
		}
		
		// Clears the busy flag once local data is loaded.
		TimeData.getInstance().islogin=false;
	}
	
	/**
	 * Precondition: TimeData.gameinfo and TimeData.gamedes are already set for the chosen game;
	 * message 4 calls this after they arrive.
	 */
	public void gotoGameDes()
	{
		setCurrentView(R.layout.kfdes);
		init3();
	}
	
	public void init3()
	{
				// Marks that the detail view is showing; init3 is the only place here that sets
				// this field.
				mainshowtype = 1;
				ImageButton appset = (ImageButton) findViewById(R.id.kf_appset);
				// Switches the host's tab host to the MGAME tab and checks its tab button; the
				// button is hidden when TimeData.isapp is false.
				appset.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MainActivity.tabtn.setChecked(true);
						MainActivity.mHost.setCurrentTabByTag("MGAME");
					}
				});
				if (!TimeData.getInstance().isapp) {
					appset.setVisibility(View.GONE);
				}
			   // Stamps the current game name on each detail row, since follows are matched by
			   // game name plus server name in GameDesAdapter and gameDesListener.
			   for(GameDes gd:TimeData.getInstance().gamedes)
			   {
				   gd.setGamename(TimeData.getInstance().gameinfo.getGamename());
			   }
				ImageView imageview = (ImageView) findViewById(R.id.gamedesiamge);
				imageview.setBackgroundDrawable(new BitmapDrawable(Tools.toRoundCorner(TimeData.getInstance().gameinfo.getGameicon(), 10)));

				TextView gamename = (TextView) findViewById(R.id.gamedes_name);
				gamename.setText(TimeData.getInstance().gameinfo.getGamename());

				TextView gameleixing = (TextView) findViewById(R.id.gamedes_leixing);
				gameleixing.setText("类型：" + TimeData.getInstance().gameinfo.getGamebigtype());

				TextView gameticai = (TextView) findViewById(R.id.gamedes_ticai);
				gameticai.setText("  题材：" + TimeData.getInstance().gameinfo.getTheme());

				TextView gamekaifa = (TextView) findViewById(R.id.gamedes_kaifa);
				gamekaifa.setText("  大小：" + TimeData.getInstance().gameinfo.getSize());

				TextView gamehuamian = (TextView) findViewById(R.id.gamedes_huamian);
				gamehuamian.setText("画面：" + TimeData.getInstance().gameinfo.getPicture());
				
				// The register button is wired only when the first server row carries a
				// registration URL; type 0 makes registListener log the download as coming from
				// the detail page.
				if(TimeData.getInstance().gamedes.size()>0)
				{
					if(TimeData.getInstance().gamedes.get(0).getRegisturl()!=null){
					ImageButton regist = (ImageButton) findViewById(R.id.regist);
					regist.setOnClickListener(new registListener(TimeData.getInstance().gamedes.get(0).getRegisturl(),0,TimeData.getInstance().gameinfo.getGamename()));
					}
				}
				ImageButton kf_return = (ImageButton) findViewById(R.id.kf_return);
				// Returns to the tab layout and rebuilds it, like the back key does from this
				// layout.
				kf_return.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setCurrentView(R.layout.gamekf);
						init();
					}
				});

				listView2 = (XListView) findViewById(android.R.id.list);

				// The adapter wraps TimeData.gamedes itself, so later messages 2 and 6 only need
				// notifyDataSetChanged after more rows are appended to that list.
				gamedesAdapter = new GameDesAdapter(this, R.layout.show_gamedes, TimeData.getInstance().gamedes);

				// Pull-up paging stays on while the game's server list is not complete; onLoadMore
				// asks for more rows.
				if (!TimeData.getInstance().gameinfo.isIsover()) {
					listView2.setPullLoadEnable(true);
				} else {
					listView2.setPullLoadEnable(false);
				}
				listView2.setPullRefreshEnable(false);
				listView2.setXListViewListener(this);
				listView2.setAdapter(gamedesAdapter);
	}
	
	public void returnclick()
	{
		// Layouts that lead back to the tab layout rebuild it. The guide and news content layouts
		// (gonglueinfo, xinweninfo) are left as they are. Message 27 calls this.
		if(currentViewId==R.layout.kfdes)
		{
			setCurrentView(R.layout.gamekf);
			init();
		}
		else if(currentViewId==R.layout.gongluelist)
		{
			setCurrentView(R.layout.gamekf);
			init();	
		}
		else if(currentViewId==R.layout.gameinfo)
		{
			setCurrentView(R.layout.gamekf);
			init();			
		}
		else if(currentViewId==R.layout.gongluelist)
		{
			setCurrentView(R.layout.gamekf);
			init();
		}
		else if(currentViewId==R.layout.gonglueinfo)
		{
		}
		else if(currentViewId==R.layout.xinweninfo)
		{
		}else if(currentViewId==R.layout.qianghaoinfo)
		{
			setCurrentView(R.layout.gamekf);
			init();
		}
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back from a sub-layout returns to the tab layout; only the tab layout and unlisted
			// layouts go through the press-twice-to-exit path below.
			if(currentViewId==R.layout.kfdes)
	    	{
				setCurrentView(R.layout.gamekf);
				init();
	    	}
			else if(currentViewId==R.layout.gongluelist)
			{
				setCurrentView(R.layout.gamekf);
				init();
			}
			else if(currentViewId==R.layout.gameinfo)
			{
				setCurrentView(R.layout.gamekf);
				init();
			}
			else if(currentViewId==R.layout.gongluelist)
			{
				setCurrentView(R.layout.gamekf);
				init();
			}
			else if(currentViewId==R.layout.gonglueinfo)
			{
			}
			else if(currentViewId==R.layout.xinweninfo)
			{
			}else if(currentViewId==R.layout.qianghaoinfo)
			{
				setCurrentView(R.layout.gamekf);
				init();
			}
			else if(currentViewId==R.layout.gamekf)
			{
				// A first press arms isexit and a timer that disarms it after 1500 ms. Example:
				// presses at 0 ms and 1000 ms exit; presses at 0 ms and 2000 ms show the toast
				// again, because the timer cleared isexit at 1500 ms.
				if (!isexit) 
				{
					isexit = true;// 准备退出
					Toast toast = Toast.makeText(this, "再按一次退出!", Toast.LENGTH_SHORT);
					toast.show();
					//使用定时器来开始退出操作
					tExit =null;
					tExit = new Timer();// 创建定时器
					task = null;
					task = new TimerTask() {
						@Override
						public void run() { 
							tExit.cancel();
							isexit = false;// 取消退出
						}
					};
					tExit.schedule(task, 1500);// 1.5秒内如果没有第二次按返回键,则取消退出操作
				}else
				{
					// exiting makes sure MainActivity.ExitGame runs at most once from this layout,
					// even if back is pressed again while the app closes.
					if(!exiting)
						{
						MainActivity.ExitGame();
						exiting = true;
						}
				}
			}
			else
			{
				// Same double-press rule for any layout not named above, but here isexit is reset
				// and ExitGame is called without the exiting guard.
				if (!isexit) 
				{
					isexit = true;// 准备退出
					Toast toast = Toast.makeText(this, "再按一次退出!", Toast.LENGTH_SHORT);
					toast.show();
					//使用定时器来开始退出操作
					tExit =null;
					tExit = new Timer();// 创建定时器
					task = null;
					task = new TimerTask() {
						@Override
						public void run() {
							tExit.cancel();
							isexit = false;// 取消退出
						}
					};
					tExit.schedule(task, 1500);// 1.5秒内如果没有第二次按返回键,则取消退出操作
				}else
				{
					isexit = false;
					MainActivity.ExitGame();
				}
			}
		}
		// Back is handled here; other keys, such as volume, go on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	/**
	 * Clears a pending double-back exit and reports the event as handled.
	 */
	public boolean onTouchDown(int keyCode, KeyEvent event)
	{
		System.out.println("touch");
		this.isexit = false;
		return true;
	}
	/**
	 * All content swaps in this file go through here, so currentViewId always names the layout
	 * that is showing.
	 */
	public void setCurrentView(int id) {
		currentViewId = id;
		setContentView(id);
	}
	
		
	
	  /**
	   * Built on the main thread in onCreate, so handleMessage runs on the UI thread and may touch
	   * views. Each case is one reply code from background work, and every case except 27 clears
	   * TimeData.islogin so a new request can start.
	   */
	  public Handler createHandler()
	  {
		    Handler handler = new Handler()
		    {
		    	public void handleMessage(Message msg) 
		    	{
		    		super.handleMessage(msg);
		    		 switch(msg.what)
		    		 {
		    		 case 98:
		    			 // Code 98 asks the network client to resend its last request and shows a
		    			 // toast saying this is the first reconnect; code 96 does the same without
		    			 // a toast.
		    			 TimeData.getInstance().androidclient.reSend();
		    			 TimeData.getInstance().islogin=false;
		    			 Toast toast2 = Toast.makeText(YouXikfActivity.this, "第1次重连", Toast.LENGTH_SHORT);
		    			 toast2.show();
		    			 break;
		    		 case 99:
		    			 // Timeout: stops the load-more spinner on each list that exists, clears
		    			 // the busy flag and shows a retry toast.
		    			 if(listView!=null)
		    				 listView.stopLoadMore();
		    			 if(listView2!=null)
		    				 listView2.stopLoadMore();
		    			 if(listView3!=null)
		    				 listView3.stopLoadMore();
		    			 TimeData.getInstance().islogin=false;
		    			 Toast toast3 = Toast.makeText(YouXikfActivity.this, "连接超时，请重试！", Toast.LENGTH_SHORT);
		    			 toast3.show();
		    			 break;
					case 1:
						// Rows already sit in the list the adapter wraps, so a redraw and
						// re-enabling paging are enough.
						gameAdapter.notifyDataSetChanged();
						listView.setPullLoadEnable(true);
						TimeData.getInstance().islogin=false;
						break;
					case 2:
						gamedesAdapter.notifyDataSetChanged();
						TimeData.getInstance().islogin = false;
						break;
					case 3:
						// Rebuilds the follow list from TimeData.mylovelist. Follows whose id is
						// in myloveid are set to type 1 and saved, and that id is removed from
						// myloveid, which keeps onResume from posting this message again for it.
						showtype=3;
						mylovetasks.removeAll(mylovetasks);
						if(mylovedb==null)
							mylovedb = new DBHelper(YouXikfActivity.this);
						mylovedb.establishDb();
						for (GameDes gd : TimeData.getInstance().mylovelist) {
							// is my love
							for (int i = 0; i < TimeData.getInstance().myloveid.size(); i++) {
								if (gd.getId() == TimeData.getInstance().myloveid.get(i)) {
									gd.setType(1);
									mylovedb.updateMylove(gd);
									TimeData.getInstance().myloveid.remove(i);
								}
							}
							mylovetasks.add(gd);
						}

						// A new adapter is built each time over the refilled mylovetasks, and the
						// list has paging and refresh turned off because all follows are held
						// locally.
						myloveAdapter = new MyLoveAdapter(YouXikfActivity.this, R.layout.show_myloves, mylovetasks);
						myloveAdapter.notifyDataSetChanged();
						if(listView!=null)
						{
						listView.setPullLoadEnable(false);
						listView.setPullRefreshEnable(false);
						listView.setAdapter(myloveAdapter);
						}
						TimeData.getInstance().islogin=false;
						// Clears the app's notifications once the follow list has been shown.
						NotificationUtil.notifcationClear(YouXikfActivity.this);
						break;
					case 4:
						gotoGameDes();
						TimeData.getInstance().islogin=false;
						break;
					case 5:
						tasks.removeAll(tasks);
						// TimeData.showtype picks the source: 0 all servers, 1 yeyoulist, 2
						// shouyoulist. For 0, paging stops only when both lists are complete: with
						// isyekflistover true and isshoukflistover false, load more stays on.
						switch(TimeData.getInstance().showtype)
						{
						case 0:
							for(int i=0;i<TimeData.getInstance().kaifulist.size();i++)
							{
								tasks.add(TimeData.getInstance().kaifulist.get(i));
							}
							if(TimeData.getInstance().isyekflistover && TimeData.getInstance().isshoukflistover)
								listView.setPullLoadEnable(false);
							else
								listView.setPullLoadEnable(true);
						    break;
						case 1:
							for(int i=0;i<TimeData.getInstance().yeyoulist.size();i++)
							{
								tasks.add(TimeData.getInstance().yeyoulist.get(i));
							}
							if(TimeData.getInstance().isyekflistover)
								listView.setPullLoadEnable(false);
							else
								listView.setPullLoadEnable(true);
						    break;
						case 2:
							for(int i=0;i<TimeData.getInstance().shouyoulist.size();i++)
							{
								tasks.add(TimeData.getInstance().shouyoulist.get(i));
							}
							if(TimeData.getInstance().isshoukflistover)
								listView.setPullLoadEnable(false);
							else
								listView.setPullLoadEnable(true);
							break;
						}
						gameAdapter.notifyDataSetChanged();
						listView.stopLoadMore();
						TimeData.getInstance().islogin=false;
						break;
					case 6:
						// A further page of server rows for the detail game has arrived; paging is
						// switched off once gameinfo reports the list as over.
						if (TimeData.getInstance().gameinfo.isIsover())
							listView2.setPullLoadEnable(false);
						else
							listView2.setPullLoadEnable(true);
						System.out.println("updata gamedes this");
						gamedesAdapter.notifyDataSetChanged();
						listView2.stopLoadMore();
						TimeData.getInstance().islogin = false;
						break;
					case 7:						
						// First page of guide rows: returnLastPos puts the list back at gongluepos
						// after the redraw.
						if(TimeData.getInstance().isgonglueover)
							listView3.setPullLoadEnable(false);
						else
							listView3.setPullLoadEnable(true);
						gonglueAdapter.notifyDataSetChanged();
						listView3.returnLastPos(gongluepos);
						TimeData.getInstance().islogin=false;
						break;
					case 8:
						TimeData.getInstance().islogin=false;
						WebView wv = (WebView) findViewById(R.id.webview);
						// findViewById returns null unless the showing layout has R.id.webview, so
						// a late reply is dropped.
						if(wv!=null)
			            {
						// The view exists only while a layout containing R.id.webview is showing.
						wv.setBackgroundColor(Color.TRANSPARENT);
						wv.getSettings().setJavaScriptEnabled(true);
						wv.getSettings().setSupportZoom(true);           
						wv.getSettings().setTextSize(WebSettings.TextSize.NORMAL);     
						wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
						// Registers the view's settings with BrowserSettings and pushes the
						// current values into them.
						BrowserSettings.getInstance().addObserver(wv.getSettings());
						BrowserSettings.getInstance().update();
			    		
						// A null base URL loads the guide HTML as inline data; the content passes
						// through Tools.changeImageSrc first.
						wv.loadDataWithBaseURL(null, Tools.changeImageSrc(TimeData.getInstance().gonglue.getContext()), "text/html", "utf-8", null);
						wv.invalidate();
			            }
						break;
					case 9:
						// Failed fetch: shows the failure toast and frees the busy flag.
						Toast toast = Toast.makeText(con, "获取失败!", Toast.LENGTH_SHORT);
						toast.show();
						TimeData.getInstance().islogin=false;
						break;
					case 10:
						// Next page of guide rows: redraw, then paging stays on while
						// isgonglueover is false.
						gonglueAdapter.notifyDataSetChanged();
						if(TimeData.getInstance().isgonglueover)
							listView3.setPullLoadEnable(false);
						else
							listView3.setPullLoadEnable(true);
						listView3.stopLoadMore();
						TimeData.getInstance().islogin=false;
						break;
					case 11:
					// Renders the game's HTML description into the detail page; nothing happens if
					// there is no description or the view is absent.
					if (TimeData.getInstance().gameinfo.getGamecontext() != null) {
						WebView gamecontext = (WebView) findViewById(R.id.gamedes_context);
						if (gamecontext!=null) {
							gamecontext.setBackgroundColor(Color.TRANSPARENT);
							gamecontext.getSettings().setJavaScriptEnabled(true);
							gamecontext.getSettings().setSupportZoom(true);
							gamecontext.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
							gamecontext.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							BrowserSettings.getInstance().addObserver(gamecontext.getSettings());
							BrowserSettings.getInstance().update();
							gamecontext.loadDataWithBaseURL(null, Tools.changeImageSrc(TimeData.getInstance().gameinfo.getGamecontext()), "text/html", "utf-8", null);
							gamecontext.invalidate();					
						}
						}
					TimeData.getInstance().islogin=false;
					break;	
					case 12:
						// Search results replace the open-server rows, the tab layout is rebuilt,
						// and paging is switched off for this list.
						tasks.removeAll(tasks);
						for(int i=0;i<TimeData.getInstance().searchlist.size();i++)
						{
							tasks.add(TimeData.getInstance().searchlist.get(i));
						}
						setCurrentView(R.layout.gamekf);
						init();
						if(listView!=null)
						{
						listView.setPullLoadEnable(false);
						gameAdapter.notifyDataSetChanged();
						}
					TimeData.getInstance().islogin=false;
					break;	
					case 15:						
						// News rows use the same flow as guide rows in case 7, but completion is
						// read from isxwover.
						if(TimeData.getInstance().isxwover)
							listView3.setPullLoadEnable(false);
						else
							listView3.setPullLoadEnable(true);
						gonglueAdapter.notifyDataSetChanged();
						listView3.returnLastPos(gongluepos);
						TimeData.getInstance().islogin=false;
						break;
					case 16:
						TimeData.getInstance().islogin = false;
						// Renders the chosen news item's HTML, with the same web view setup as
						// case 8.
						WebView wv2 = (WebView) findViewById(R.id.webview);
						if (wv2 != null) {
							wv2.setBackgroundColor(Color.TRANSPARENT);
							wv2.getSettings().setJavaScriptEnabled(true);
							wv2.getSettings().setSupportZoom(true);
							wv2.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
							wv2.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							BrowserSettings.getInstance().addObserver(wv2.getSettings());
							BrowserSettings.getInstance().update();
							wv2.loadDataWithBaseURL(null, Tools.changeImageSrc(TimeData.getInstance().xinwen.getContext()), "text/html", "utf-8", null);
							wv2.invalidate();
						}
						break;
					case 17:
						// Next page of news rows, the same as case 10 with isxwover as the
						// completion flag.
						gonglueAdapter.notifyDataSetChanged();
						if(TimeData.getInstance().isxwover)
							listView3.setPullLoadEnable(false);
						else
							listView3.setPullLoadEnable(true);
						listView3.stopLoadMore();
						TimeData.getInstance().islogin=false;
						break;
					case 27:
						// Moves back out of the current layout; this case leaves islogin as it is.
						returnclick();
						break;
					case 28:
						TimeData.getInstance().islogin = false;
						// Requests the news item with TimeData.xinwenid when a network is up;
						// otherwise asks the user to connect.
						if(Tools.isNetWork(YouXikfActivity.con))
			    		{
			    			TimeData.getInstance().androidclient.getXinWenInfo(TimeData.getInstance().xinwenid);
			    		}
			    		else
			    		{
			    			Toast toast4 = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			    			toast4.show();
			    		}
						
						break;
					case 96:
						TimeData.getInstance().androidclient.reSend();
						TimeData.getInstance().islogin=false;
						break;
					case 97:
						// Only clears the busy flag.
						TimeData.getInstance().islogin=false;		    			
						break;
		    		 }
		    	}
		    };
		    return handler;
	  }
	  /**
	   * Returns the static handler created in onCreate; onResume posts message 3 through it.
	   */
	  @Override
		public Handler getHandler() {
		  return handler;
		}
	  
	  
	  
		public void showToast(Context context, String content)
		{
			
			
			Toast.makeText(context, content, Toast.LENGTH_SHORT).show();

			
		}
		/**
		 * Public and shared with the timer task and onTouchDown, which both reset it.
		 */
		public boolean isexit = false;
		boolean exiting = false;
		Timer tExit;
		TimerTask task;
		/**
		 * Fetched lazily by addKfNotice and delKfNotice and then kept for reuse.
		 */
		AlarmManager alarm = null;

		/**
		 * Schedules a broadcast to AlarmReceiver at target, given as wall-clock milliseconds;
		 * RTC_WAKEUP wakes the device. The request code is the id cast to int, so each game id
		 * gets its own alarm slot. Example from gameDesListener: kftime 1,000,000 s with befortime
		 * 10 gives target 1,000,000,000 − 600,000 = 999,400,000 ms.
		 */
		public void addKfNotice(String title, long id,  long target) {
	        Intent intent = new Intent(this,AlarmReceiver.class);
	        Bundle bundle = new Bundle();
	        bundle.putString("title", title);
	        bundle.putInt("flag", AlarmReceiver.TimerID);
	        bundle.putLong("id", id);
	        bundle.putInt("type", 0);
	    	intent.putExtras(bundle);
	        
	        // A second call with the same id matches the existing PendingIntent, so set replaces
	        // that id's alarm.
	        PendingIntent sender = PendingIntent.getBroadcast (this,
	                (int)id, intent, 0);
	        if(alarm==null)
	        	alarm = (AlarmManager) getSystemService(ALARM_SERVICE);   //初始化AlarmManager对象
	        alarm.set(AlarmManager.RTC_WAKEUP,
	        		target, sender);
	        System.out.println("alarm set!");
	      //统计 
	        MobclickAgent.onEvent(this, "set youxi naozhong", "pass", 1);
	    }
	    

	    /**
	     * Rebuilds the PendingIntent with the same receiver and request code as addKfNotice;
	     * extras are not part of PendingIntent matching, so cancel finds the alarm set for this id
	     * even though type is omitted.
	     */
	    public void delKfNotice(String title, long id, long target) {
	        Intent intent = new Intent(this,AlarmReceiver.class);
	        Bundle bundle = new Bundle();
	        bundle.putString("title", title);
	        bundle.putInt("flag", AlarmReceiver.TimerID);
	        bundle.putLong("id", id);
	        intent.putExtras(bundle);
	        PendingIntent sender = PendingIntent.getBroadcast (this,
	                (int)id, intent, 0);
	        if(alarm==null)
	        	alarm = (AlarmManager) getSystemService(ALARM_SERVICE);   //初始化AlarmManager对象
	        
	        alarm.cancel(sender);
	    }
	    /**
	     * Static bridge for other classes: posts a message that carries only the code, to be
	     * handled in createHandler.
	     */
	    public static void sendhandlerMessage(int messageid)
	    {
	    	if(handler!=null)
	    	{
	    		Message message = new Message();
	    		message.what = messageid;
	    		handler.sendMessage(message);
	    	}else
	    	{
	    		System.out.println("sendhandlerMessage false!");
	    	}
	    }
	    /**
	     * A path that does not start with "http" is prefixed with TimeData.server; for example
	     * "/img/a.png" becomes server + "/img/a.png". The full URL is set as the view's tag before
	     * the loader starts, with defaulIcon as the placeholder.
	     */
	    public static void getBitmap(String picurl,ImageView imageView)
	    {
	    	if(!picurl.startsWith("http"))
	    	{
	    		StringBuffer stringb=new StringBuffer();
	        	stringb.append(TimeData.getInstance().server);
	        	stringb.append(picurl);
	        	picurl = stringb.toString();
	    	}
	    	imageView.setTag(picurl);
	    	AsynImageLoader mImageAsynLoader = new AsynImageLoader(handler);
	    	mImageAsynLoader.loadBitmap(imageView, defaulIcon);
	    }
	   
	    public class gonglueListener implements View.OnClickListener
	    {
	    	YouXikfActivity kfactivity;
	    	private GameNews gamenews;
	    	
	    	public gonglueListener(GameNews gns)
	    	{
	    		this.gamenews = gns;
	    		
	    	}
			@Override
			public void onClick(View v) {
			}

	    }
	    public class xinwenListener implements View.OnClickListener
	    {
	    	YouXikfActivity kfactivity;
	    	private GameNews gamenews;
	    	
	    	public xinwenListener(GameNews gns)
	    	{
	    		this.gamenews = gns;
	    		
	    	}
			@Override
			public void onClick(View v) {
			}

	    }
	    /**
	     * Reports one more player preparing when a network is up, then opens the gift address in
	     * any app that handles ACTION_VIEW, whether or not the report was sent.
	     */
	    public class giftListener implements View.OnClickListener
	    {
	    	private String giftaddress;
	    	private String gamename;
	    	
	    	public giftListener(String name,String giftaddress)
	    	{
	    		this.giftaddress = giftaddress;
	    		this.gamename = name;
	    	}
			@Override
			public void onClick(View v)
			{
				if(Tools.isNetWork(con))
	    		{
	    			TimeData.getInstance().androidclient.addPrepareNum(this.gamename);
	    		}
				Uri uri = Uri.parse(giftaddress);
				
			    Intent it = new Intent(Intent.ACTION_VIEW, uri);
			    
		        startActivity(it);
			}

	    }
	    
	    /**
	     * Follow toggle for one server row; index is the row's position in TimeData.gamedes, so
	     * that entry is updated together with the row object.
	     */
	    public class gameDesListener implements View.OnClickListener
	    {
	    	YouXikfActivity kfactivity;
	    	private GameDes gamedes ;
	    	private int index;
	    	public gameDesListener(int pos,GameDes gd)
	    	{
	    		this.index = pos;
	    		gamedes = gd;
	    	}
			@Override
			public void onClick(final View v) {

				// Not followed yet: the preparation count is reported, and only an opening still
				// in the future (kftime in seconds times 1000, compared with today) gets the
				// follow row, database entry and alarm befortime minutes early.
				if(gamedes.isIslove() == false)
				{
					if(Tools.isNetWork(con))
		    		{
		    			TimeData.getInstance().androidclient.addPrepareNum(gamedes.getGamename());
		    		}
					if(gamedes.getKftime()*1000> today.getTime())
					{
						System.out.println("set notice");
						((ImageView) v).setImageResource(R.drawable.quxiao_dn);
						
						TimeData.getInstance().gamedes.get(index).setIslove(true);
						gamedes.setIslove(true);
						mylovedb.insertMylove(gamedes); 
						TimeData.getInstance().mylovelist.add(gamedes);
						addKfNotice(gamedes.getGamename()+gamedes.getFuname(),gamedes.getId(), gamedes.getKftime()*1000-TimeData.getInstance().befortime*60*1000);
					}
					
				}else
				{
					// Already followed: after confirmation, the first entry in mylovelist with the
					// same game and server names (ignoring case, skipping entries with null names)
					// has its alarm cancelled, its database row deleted and its follow flag
					// cleared.
					Dialog dialog = null;
					if (dialog == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(YouXikfActivity.this);
						builder.setMessage("确认取消定闹吗？");
						builder.setTitle("提示");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								((ImageView) v).setImageResource(R.drawable.dn_btn);
								for(int i=0;i<TimeData.getInstance().mylovelist.size();i++)
								{
									GameDes gd = TimeData.getInstance().mylovelist.get(i);
									if(	gd.getGamename()==null||gd.getFuname()==null)
										continue;
									if(gd.getGamename().equalsIgnoreCase(gamedes.getGamename())&&gd.getFuname().equalsIgnoreCase(gamedes.getFuname()))
									{
										delKfNotice(gd.getGamename(),gd.getId(), 0);
										mylovedb.deleteMylove(gd.getId());
										gd.setIslove(false);
										gamedes.setIslove(false);
										TimeData.getInstance().mylovelist.remove(i);
										break;
									}
								}
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
							}
						});

						dialog = builder.create();
					}

					dialog.show();
				}
			}

	    }

	    /**
	     * Confirmed delete from the follow list by row index. The database row is read from
	     * mylovelist and the alarm from mylovetasks, both at that index, which relies on message 3
	     * having built mylovetasks from mylovelist in order.
	     */
	    public class myloveListener implements View.OnClickListener
	    {
	    	YouXikfActivity kfactivity;
	    	private GameDes gamedes ;
	    	private int index;
	    	public myloveListener(int pos,GameDes gd)
	    	{
	    		this.index = pos;
	    		gamedes = gd;
	    	}
			@Override
			public void onClick(View v) {

				Dialog dialog = null;
				if (dialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(YouXikfActivity.this);
					builder.setMessage("确认取消定闹吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mylovedb.deleteMylove(TimeData.getInstance().mylovelist.get(myloveListener.this.index).getId());
							delKfNotice(mylovetasks.get(myloveListener.this.index).getGamename(),mylovetasks.get(myloveListener.this.index).getId(), 0);
							
							mylovetasks.remove(myloveListener.this.index);
							TimeData.getInstance().mylovelist.remove(myloveListener.this.index);
							myloveAdapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					dialog = builder.create();
				}

				dialog.show();
				
			}

	    }
	    
	    /**
	     * With a network, opens KaiFuMainActivity for the game name and reports interest; without
	     * one, shows a toast. The constructor that takes a KaiFuMessage keeps only the name.
	     */
	    public class mButtonListener implements View.OnClickListener
	    {
	    	YouXikfActivity kfactivity;
	    	private int index;
	    	private String name;
	    	public mButtonListener(KaiFuMessage kfm,String name)
	    	{
	    		this.name = name;
	    	}
	    	public mButtonListener(String name)
	    	{
	    		this.name = name;
	    	}
			@Override
			public void onClick(View v) 
			{
				List<GameDes> temgamedes = null;
				isxinwengame =true;
				isgongluegame =true;
				if(temgamedes == null)
				{
					if(Tools.isNetWork(con))
		    		{
		    			Intent intent = new Intent();   
		                intent.putExtra("name", name);  
		                intent.setClass(YouXikfActivity.this, KaiFuMainActivity.class);
		                con.startActivity(intent); 
		    			TimeData.getInstance().androidclient.addInterestNum(name);
		    		}
		    		else
		    		{
		    			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
						toast.show();
		    		}
				}else
				{
					TimeData.getInstance().androidclient.addInterestNum(name);
					TimeData.getInstance().gamedes = temgamedes;
					TimeData.getInstance().gameinfo  = TimeData.getInstance().gameinfobyname.get(this.name);
					gotoGameDes();
				}
			}

	    }
	    
	    /**
	     * type picks the page label for the download event: 0 the detail page, 1 the follow list;
	     * other values record nothing.
	     */
	    public class registListener implements View.OnClickListener
	    {
	    	YouXikfActivity kfactivity;
	    	private String url ;
	    	int type;
	    	String gamename;
	    	public registListener(String url,int type,String gamename)
	    	{
	    		this.url = url;
	    		this.type = type;
	    		this.gamename = gamename;
	    	}
			@Override
			public void onClick(View v) {
				
				if(Tools.isNetWork(con))
	    		{
					if(TimeData.getInstance().androidclient!=null)
	    			TimeData.getInstance().androidclient.addPrepareNum(gamename);
					if(type==0)
					{
						Tools.MyDownEvent(YouXikfActivity.con, gamename,"开服详情页面");
					}else if(type ==1)
					{
						Tools.MyDownEvent(YouXikfActivity.con, gamename,"我的关注页面");
					}
	    		}
				// When isnotice is false, the URL opens in the stock browser; if that launch
				// throws, for example because no such activity exists, any app that handles
				// ACTION_VIEW is used.
				if(!TimeData.getInstance().isnotice)
				{
				try
				{
				Intent intent = new Intent();  
	            intent.setAction(Intent.ACTION_VIEW);  
	            Uri content_url = Uri.parse(url); 
	            intent.setData(content_url);  
	            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");  
	            startActivity(intent);
				}catch(Exception e  )
				{
					Intent intent = new Intent();  
		            intent.setAction(Intent.ACTION_VIEW);  
		            Uri content_url = Uri.parse(url); 
		            intent.setData(content_url);  
		            startActivity(intent);
				}
				}else
				{
					GameManagement gm = new GameManagement();
					gm.setTitle(gamename);
					GameInfo info = TimeData.getInstance().gameinfo;
					// Uses the current game's picture only when the name matches
					// TimeData.gameinfo; otherwise an empty string, which also covers a null
					// gameinfo.
					gm.setPicurl(info != null && gamename.equals(info.getGamename()) ? info.getPicurl() : "");
					gm.setUrl(url);				
					// Each download gets the next downid, and downService receives that number as
					// titleId together with the name, URL and picture.
					TimeData.getInstance().downid ++;
					gm.setId(TimeData.getInstance().downid);
					
					Intent updateIntent = new Intent(YouXikfActivity.this, downService.class);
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
	    
	    /**
	     * Sends a grab-code request. The single-name constructor leaves id at 0.
	     */
	    public class qhButtonListener implements View.OnClickListener
	    {
	    	YouXikfActivity kfactivity;
	    	private int index;
	    	private String name;
	    	private long id;
	    	public qhButtonListener(long id,String name)
	    	{
	    		this. id = id;
	    		this.name = name;
	    	}
	    	public qhButtonListener(String name)
	    	{
	    		this.name = name;
	    	}
			@Override
			public void onClick(View v) 
			{
				if(Tools.isNetWork(con))
	    		{
					// Runs only when no request is in flight and the name is not empty; islogin
					// stays true until a handler message clears it, so a second tap before the
					// reply does nothing.
					if(!TimeData.getInstance().islogin&&!"".equals(name))
					{
						TimeData.getInstance().gameinfo  = TimeData.getInstance().gameinfobyname.get(this.name);
						TimeData.getInstance().androidclient.getQiangHaoInfo(id,name);	
						TimeData.getInstance().cardinfoid = id;
						TimeData.getInstance().qhgamename = name;
						TimeData.getInstance().islogin = true;
					}
	    		}
	    		else
	    		{
	    			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
					toast.show();
	    		}
			}

	    }
	    
	   
	    
	    
		private void getTitleInfo() 
		{
					
			  // Clearing first keeps repeated init calls from adding the three tabs again; ids 0
			  // to 2 match the page order in iniVariable.
			  titleList.clear();
			  Map<String, Object> map = new HashMap<String, Object>();
			  map.put("id", 0);
			  map.put("title", "火爆首发");		
			  titleList.add(map);
			  Map<String, Object> map1 = new HashMap<String, Object>();
			  map1.put("id", 1);
			  map1.put("title", "热门游戏");		
			  titleList.add(map1);
			  Map<String, Object> map2 = new HashMap<String, Object>();
			  map2.put("id", 2);
			  map2.put("title", "我的关注");		
			  titleList.add(map2);
		}
		
		// 初始化各个Tab
		private void initGroup() {
			// Builds one radio per titleList entry inside a new RadioGroup added to R.id.lay;
			// mImageView is the sliding indicator under the checked tab.
			titleLayout = (LinearLayout)findViewById(R.id.title_lay);
			layout =  (LinearLayout)findViewById(R.id.lay);

			mImageView = (ImageView) findViewById(R.id.img1);
			mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
			mViewPager = (ViewPager) findViewById(R.id.qh_pager);
			
			
			myRadioGroup = new RadioGroup(this);
			myRadioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			myRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(myRadioGroup);
			int tempadding=0;
			for (int i = 0; i < titleList.size(); i++) {
				Map<String, Object> map =  titleList.get(i);
				final RadioButton radio = new RadioButton(this);
				radio.setButtonDrawable(android.R.color.transparent);
				LinearLayout.LayoutParams l = new LinearLayout.LayoutParams (
						 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 17);
				radio.setLayoutParams(l);
				radio.setGravity(Gravity.CENTER);
				radio.setId(_id + i);
				radio.setText(""+map.get("title"));
				radio.setTextColor(con.getResources().getColorStateList(R.drawable.color_selected));
				radio.setTag(map);
				radio.setTextSize(16);
				// The padding is worked out once, from the first title, and used for every tab:
				// ((screen width − Tools.getPx(30)) / tab count − title width) / 2. Example: 720
				// px width and getPx(30) = 60 give 660 / 3 = 220; a 64 px title leaves 78 px on
				// each side.
				if(tempadding==0)
				{
					DisplayMetrics dm = new DisplayMetrics();
	                getWindowManager().getDefaultDisplay().getMetrics(dm);
	                int itemWidth2 = (int) radio.getPaint().measureText("" + map.get("title"));
	                int screenW = dm.widthPixels-Tools.getPx(30) ;
	                tempadding = (screenW / titleList.size() - itemWidth2)/2;
				}
				radio.setPadding(tempadding, 1, tempadding,1 );
                // The first tab starts checked, and the indicator starts as wide as its padding
                // plus text.
                if (i == 0) {
                    radio.setChecked(true);
                    int itemWidth = (int) radio.getPaint().measureText("" + map.get("title"));
                    mImageView.setLayoutParams(new LinearLayout.LayoutParams(radio.getPaddingLeft()+itemWidth+radio.getPaddingRight(),ViewGroup.LayoutParams.FILL_PARENT));
                }
				myRadioGroup.addView(radio);
			}
			// On a new check the indicator slides over 300 ms from the old left edge to the new
			// one, the pager moves to the matching page, the strip scrolls, and the indicator
			// takes the new tab's width.
			myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int radioButtonId = group.getCheckedRadioButtonId();
                    final RadioButton rb = (RadioButton) findViewById(radioButtonId);
                    Map<String, Object> tag = (Map<String, Object>)rb.getTag();
                    AnimationSet animationSet = new AnimationSet(true);
                    TranslateAnimation translateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft, rb.getLeft(), 0, 0);
                    animationSet.addAnimation(translateAnimation);
                    animationSet.setFillBefore(true);
                    animationSet.setFillAfter(true);
                    animationSet.setDuration(300);
                    mImageView.startAnimation(animationSet);
                    
                    mViewPager.setCurrentItem(radioButtonId - _id);
                    mCurrentCheckedRadioLeft = rb.getLeft();
                    // Scrolls so the checked tab sits R.dimen.rdo2 pixels from the left edge of
                    // the strip.
                    mHorizontalScrollView.smoothScrollTo((int)mCurrentCheckedRadioLeft - (int)getResources().getDimension(R.dimen.rdo2), 0);
                    mImageView.setLayoutParams(new LinearLayout.LayoutParams(rb.getRight()-rb.getLeft(),ViewGroup.LayoutParams.FILL_PARENT));                  
                }
            });
		}

		/**
		 * Starts the embedded activity under the given id and returns its window's decor view for
		 * use as a page.
		 */
		private View getView(String id, Intent intent) {
			return manager.startActivity(id, intent).getDecorView();
		}

		// 方法变量
		private void iniVariable() {
			// Pages are added in the order of the titleList ids, and each intent carries that
			// index as the "id" extra.
			mViews = new ArrayList<View>();			
			Intent intent0= new Intent(this, SFKaiFuList.class);
			intent0.putExtra("id", 0);			
			mViews.add(getView("View0", intent0));			
		    Intent intent1 = new Intent(this, KaiFuList.class);
		    intent1.putExtra("id",1);			
			mViews.add(getView("View1", intent1));
				
			Intent intent2 = new Intent(this, MyLoveList.class);
			intent2.putExtra("id", 2);
			mViews.add(getView("View2", intent2));
			// Set after mViews is filled, since the adapter reads its size and views.
			mViewPager.setAdapter(new MyPagerAdapter());
		}
		
		private void  iniListener(){
			mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
		}

		
		// 内部类
		private class MyPagerAdapter extends PagerAdapter {

			/**
			 * Only detaches the view; mViews keeps it, so instantiateItem can add it again later.
			 */
			@Override
			public void destroyItem(View v, int position, Object obj) {
				((ViewPager) v).removeView(mViews.get(position));
			}

			@Override
			public void finishUpdate(View arg0) {
			}

			@Override
			public int getCount() {
				return mViews.size();
			}

			/**
			 * Pages are created once in iniVariable and only added and removed here. The returned
			 * view is itself the key, which is why isViewFromObject compares by identity.
			 * A page still held by the pager of an earlier layout is taken from it first.
			 */
			@Override
			public Object instantiateItem(View v, int position) {
				if(mViews.get(position).getParent()!=null)
					((ViewGroup) mViews.get(position).getParent()).removeView(mViews.get(position));
				((ViewPager) v).addView(mViews.get(position));
				return mViews.get(position);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
			}

			@Override
			public Parcelable saveState() {
				// Returns no state, so page views are not saved or restored by the pager.
				return null;
			}

			@Override
			public void startUpdate(View arg0) {
			}
			
		}
	    
		private class MyPagerOnPageChangeListener implements  android.support.v4.view.ViewPager.OnPageChangeListener {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
			      // Maps the page back to its radio id; performClick checks that radio, which
			      // moves the indicator through the checked-change listener.
			      RadioButton radioButton = (RadioButton) findViewById(_id+position);
			      radioButton.performClick();
			}
			
		}
	    
	    
	    
	    /**
	     * Rows for open-server messages. It holds the list it was given, so callers that refill
	     * that same list see the change after notifyDataSetChanged.
	     */
	    public class MessageAdapter extends ArrayAdapter<KaiFuMessage> {
	        private List<KaiFuMessage> items;
	        private final Context context;
	        public MessageAdapter(Context context, int textViewResourceId, List<KaiFuMessage> items) {
	        		
	                super(context, textViewResourceId, items);
	                this.items = items;
	                this.context = context;
	                
	        }
	        public int getCount()
	        {
	        	return items.size();
	        }
	        public List<KaiFuMessage> getItems()
	        {
	        	return items;
	        }
	        public void setItems(List<KaiFuMessage> items)
	        {
	                 this.items = items;
	                 
	        }
	        public KaiFuMessage getItem(int position)
	        {
	                 return items.get(position);
	        }

	        public long getItemId(int position)
	        {
	                return position;
	        }

	        public View getView(final int  position, View convertView, ViewGroup parent) {
	                View itemView = convertView;
	                if (itemView == null) {
	                        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                   itemView = vi.inflate(R.layout.show_kf, null);
	                }
	                KaiFuMessage task = items.get(position);
	                TextView gamename = (TextView) itemView.findViewById(R.id.kf_gamename);
	                gamename.setText(task.getGamename());
	                
	                TextView kftime = (TextView) itemView.findViewById(R.id.kf_kftime);
	                
	                StringBuilder stringBuilder = new StringBuilder();
	                Date date = new Date();
	                stringBuilder.append("开服时间:");
	                // kftime is in seconds. Rows show "today" or "tomorrow" with the time and the
	                // weekday; other dates show as yyyy-MM-dd in GMT+8.
	                date.setTime(task.getKftime()*1000);
	                String zhou = Tools.DateToWeek(date); 
	                Date today = new Date();
	                // Date normalizes an overflowing day, so on the 31st of January tomorrow
	                // becomes the 1st of February.
	                Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
					if(date.getYear()== today.getYear() && date.getMonth()==today.getMonth()&&date.getDate()==today.getDate())
					{
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						stringBuilder.append("今日");
						stringBuilder.append(format.format(date));
						stringBuilder.append(" "+zhou);
					}
					else if(date.getYear()== tomorrow.getYear() && date.getMonth()==tomorrow.getMonth()&&date.getDate()==tomorrow.getDate())
					{
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						stringBuilder.append("明日");
						stringBuilder.append(format.format(date));
						stringBuilder.append(" "+zhou);
					}else
					{
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						stringBuilder.append(format.format(date));
						stringBuilder.append(" "+zhou);
					}
	                
	                kftime.setText(stringBuilder.toString());
	                
	                TextView interestnum = (TextView) itemView.findViewById(R.id.kf_interestnum);
	                StringBuilder stringBuilder2 = new StringBuilder();
	                // In the grab-code mode (showtype 4) the preparation count is left blank.
	                if(showtype!=4)
	                {
	                	stringBuilder2.append(task.getPreparenum());
	                	stringBuilder2.append("人准备玩");
	                }
	                
	                interestnum.setText(stringBuilder2.toString());
	                
	                ImageView gameicon = (ImageView) itemView.findViewById(R.id.kf_gameicon);
	                // The icon is looked for in memory, then through Tools.ReadBitmap by image
	                // name, then loaded from the network. A bitmap read from storage is stored on
	                // the row and on the kaifulist entry at the same position.
	                if(task.getGameicon()!=null)
	                {
	                	gameicon.setBackgroundDrawable(new BitmapDrawable(task.getGameicon()));
	                }else
	                {
	                	String imagename = Tools.getImageName(task.getPicurl());
	                	Bitmap tembitmap = Tools.ReadBitmap(imagename);
	                	if(tembitmap!=null)
	                	{
	                		task.setGameicon(tembitmap);
	                		TimeData.getInstance().kaifulist.get(position).setGameicon(tembitmap);
	                		gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
	                	}else
	                	{
	                		getBitmap(task.getPicurl(),gameicon);
	                	}
	                	
	                }
	                ImageView gametype = (ImageView) itemView.findViewById(R.id.kf_gametype);
	                
	                if(showtype==4)
	                {
	                	System.out.println("typeid:"+task.getTypeid()+"typeid2:"+task.getTypeid2());
	                }
	               
	                // With typeid2 "0", typeid 3 shows the PC icon and 8 the mobile icon, while
	                // any other typeid sets no image; any other typeid2 shows the combined icon.
	                if("0".equalsIgnoreCase(task.getTypeid2()))
	                {
	                	if(task.getTypeid()==3)
	                		gametype.setImageResource(R.drawable.icon_pc);
	                	else if(task.getTypeid()==8)
	                		gametype.setImageResource(R.drawable.icon_mobile);
	                }else
	                {
	                		gametype.setImageResource(R.drawable.icon_pcmob);
	                	
	                }
	               
	                ImageButton gotogamedes = (ImageButton) itemView.findViewById(R.id.gotogamedes);
	                	if(showtype==4)
	    	                {
	    	                	// State 0 wires the grab button to qhButtonListener; any other
	    	                	// state shows the other button image, with an empty listener that
	    	                	// replaces one left on a recycled row.
	    	                	if(task.getState() == 0)
	    	                	{
	    	                		gotogamedes.setImageResource(R.drawable.btn_bg);
	    	                		gotogamedes.setOnClickListener(new qhButtonListener(task.getId(),task.getTitle()));
	    	                	}
	    	                	else
	    	                	{
	    	                		gotogamedes.setImageResource(R.drawable.yjs_btn);
	    	                		gotogamedes.setOnClickListener(new View.OnClickListener(){
	    	                			@Override
										public void onClick(View v) 
	    	                			{
										}
	    	                		});
	    	                	}
	    	                }else
	    	                {
	    	                	gotogamedes.setImageResource(R.drawable.detail_btn);
	    	                	gotogamedes.setOnClickListener(new mButtonListener(task,task.getGamename()));
	         	               gameicon.setOnClickListener(new mButtonListener(task,task.getGamename()));
	    	                	 // A focusable button inside a list row would take the row's
	    	                	 // click; turning focus off lets the list keep handling item
	    	                	 // clicks.
	    	                	 gotogamedes.setFocusable(false);
	    	                }
	               
	                return itemView;
	        }
	}
	    

	    
	    /**
	     * Guide and news rows; the time is shown as month-day in GMT+8 from a time in seconds.
	     */
	    public class GonglueAdapter extends ArrayAdapter<GameNews> {
	        private List<GameNews> items;
	        private final Context context;
	        public GonglueAdapter(Context context, int textViewResourceId, List<GameNews> items) {
	        		
	                super(context, textViewResourceId, items);
	                this.items = items;
	                this.context = context;
	        }
	        public int getCount()
	        {
	        	return items.size();
	        }
	        public List<GameNews> getItems()
	        {
	        	return items;
	        }
	        public void setItems(List<GameNews> items)
	        {
	                 this.items = items;
	        }
	        public GameNews getItem(int position)
	        {
	                 return items.get(position);
	        }

	        public long getItemId(int position)
	        {
	                return position;
	        }

	        public View getView(final int  position, View convertView, ViewGroup parent) {
	                View itemView = convertView;
	                if (itemView == null) {
	                        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                   itemView = vi.inflate(R.layout.show_gamegonglue, null);
	                }
	                GameNews task = items.get(position);
	                TextView funame = (TextView) itemView.findViewById(R.id.gonglue_title);
	                // Any flag other than the empty string, null included, adds the red "[图]"
	                // marker after the title.
	                if(!"".equals(task.getFlag()))
	                {
	                	funame.setText(Html.fromHtml(task.getTitle()+"<font color=\"#ff0000\">[图]</font>"));
	                }
	                else
	                	funame.setText(task.getTitle());
	                
	                TextView gamedeskftime = (TextView) itemView.findViewById(R.id.gonglue_time);
	                
	                Date date = new Date();
	                date.setTime(task.getTime()*1000);
	                
	                SimpleDateFormat format = new SimpleDateFormat("MM-dd");
					format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
					gamedeskftime.setText(""+format.format(date));
	              
	                return itemView;
	        }
		}
	    
	    /**
	     * Server rows for the detail page; follow state is worked out again on each bind from
	     * TimeData.mylovelist.
	     */
	    public class GameDesAdapter extends ArrayAdapter<GameDes> {
	        private List<GameDes> items;
	        private final Context context;
	        public GameDesAdapter(Context context, int textViewResourceId, List<GameDes> items) {
	        		
	                super(context, textViewResourceId, items);
	                this.items = items;
	                this.context = context;
	        }
	        
	        public int getCount()
	        {
	        	return items.size();
	        }
	        public List<GameDes> getItems()
	        {
	        	return items;
	        }
	        public void setItems(List<GameDes> items)
	        {
	                 this.items = items;
	        }
	        public GameDes getItem(int position)
	        {
	                 return items.get(position);
	        }

	        public long getItemId(int position)
	        {
	                return position;
	        }

	        public View getView(final int  position, View convertView, ViewGroup parent) {
	                View itemView = convertView;
	                if (itemView == null) {
	                        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                   itemView = vi.inflate(R.layout.show_gamedes, null);
	                }
	                GameDes task = items.get(position);
	                
	                TextView funame = (TextView) itemView.findViewById(R.id.gamedes_funame);
	                funame.setText(task.getFuname());
	                
	                TextView gamedeskftime = (TextView) itemView.findViewById(R.id.gamedes_time);
	                StringBuilder stringBuilder = new StringBuilder();
	                
	                Date date = new Date(task.getKftime()*1000);    
	                String zhou = Tools.DateToWeek(date);
	                Date today = new Date();
	                Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
					if(date.getYear()== today.getYear() && date.getMonth()==today.getMonth()&&date.getDate()==today.getDate())
					{
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					    format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						stringBuilder.append("今日");
						stringBuilder.append(format.format(date));
						stringBuilder.append(" "+zhou);
					}
					else if(date.getYear()== tomorrow.getYear() && date.getMonth()==tomorrow.getMonth()&&date.getDate()==tomorrow.getDate())
					{
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						stringBuilder.append("明日");
						stringBuilder.append(format.format(date));
						stringBuilder.append(" "+zhou);
					}else
					{
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						stringBuilder.append(format.format(date));
						stringBuilder.append(" "+zhou);
					}
	                
	                gamedeskftime.setText(stringBuilder.toString());
	                //set notice
	                ImageButton setnotice = (ImageButton) itemView.findViewById(R.id.setnotice);
	                System.out.println(TimeData.getInstance().mylovelist.size());
	                // Reset before matching, so a row that is no longer in the follow list stops
	                // showing as followed.
	                task.setIslove(false);
	                if(TimeData.getInstance().mylovelist.size()>0)
	                {
	                
    	                	for(GameDes gd:TimeData.getInstance().mylovelist)
    	                	{
    	                		if(gd.getGamename()==null||gd.getFuname()==null)
    	    	    			{
    	                			continue;
    	    	    			}
    	                		// Follows match on game name and server name, ignoring case;
    	                		// entries with a null name are skipped.
    	                		if(gd.getGamename().equalsIgnoreCase(task.getGamename())&&gd.getFuname().equalsIgnoreCase(task.getFuname()))
    	                		{
    	                			task.setType(1);
    	    	                	task.setIslove(true);
    	    	                	System.out.println("islove");
    	    	                	break;
    	                		}
    	                		
    	                	}
	                
	                }
	                if(task.isIslove()==false)
                	{
	                	
                		setnotice.setImageResource(R.drawable.dn_btn);
                		
                	}else
                	{
                		setnotice.setImageResource(R.drawable.quxiao_dn);
                		
                	}
	                setnotice.setVisibility(View.VISIBLE);
	                // Openings at or before the moment of binding hide the alarm button, and only
	                // future ones get a listener.
	                if(task.getKftime()*1000<= today.getTime())
	                {
	                	setnotice.setVisibility(View.GONE);
	                }
	                else
	                	setnotice.setOnClickListener(new gameDesListener(position,task));
	                return itemView;
	        }
		}


	    /**
	     * Rows of the follow list; each binds the register, name and cancel actions to its own
	     * game.
	     */
	    public class MyLoveAdapter extends ArrayAdapter<GameDes> {
	        private List<GameDes> items;
	        private final Context context;
	        public MyLoveAdapter(Context context, int textViewResourceId, List<GameDes> items) {
	        		
	                super(context, textViewResourceId, items);
	                this.items = items;
	                this.context = context;
	                
	        }
	        public int getCount()
	        {
	        	return items.size();
	        }
	        public List<GameDes> getItems()
	        {
	        	return items;
	        }
	        public void setItems(List<GameDes> items)
	        {
	                 this.items = items;
	                 
	        }
	        public GameDes getItem(int position)
	        {
	                 return items.get(position);
	        }

	        public long getItemId(int position)
	        {
	                return position;
	        }

	        public View getView(final int  position, View convertView, ViewGroup parent) {
	                View itemView = convertView;
	                if (itemView == null) {
	                        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                   itemView = vi.inflate(R.layout.show_myloves, null);
	                }
	                GameDes task = items.get(position);
	                TextView funame = (TextView) itemView.findViewById(R.id.gamedes_gamename);
	                funame.setText(task.getGamename());
	                TextView dlname = (TextView) itemView.findViewById(R.id.gamedes_funame);
	                dlname.setText(task.getFuname());
	                
	                TextView gamedeskftime = (TextView) itemView.findViewById(R.id.gamedes_time);
	                
	                StringBuilder stringBuilder = new StringBuilder();
	                Date date = new Date(task.getKftime()*1000);    
	                Date today = new Date();
	                Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
					if(date.getYear()== today.getYear() && date.getMonth()==today.getMonth()&&date.getDate()==today.getDate())
					{
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						stringBuilder.append("今日");
						stringBuilder.append(format.format(date));
					}
					else if(date.getYear()== tomorrow.getYear() && date.getMonth()==tomorrow.getMonth()&&date.getDate()==tomorrow.getDate())
					{
						SimpleDateFormat format = new SimpleDateFormat("HH:mm");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						stringBuilder.append("明日");
						stringBuilder.append(format.format(date));
					}else
					{
						System.out.println("getday:"+date.getDay());
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
						// A date that is neither today nor tomorrow and is already past gets the
						// "已开服！" prefix before its date and time.
						if(date.getTime()<=today.getTime())
							stringBuilder.append("已开服！");
						stringBuilder.append(format.format(date));
					}
	                
	                gamedeskftime.setText(stringBuilder.toString());
	                
	                //set notice
	                ImageButton setnotice = (ImageButton) itemView.findViewById(R.id.setnotice);
	                ImageButton regist = (ImageButton) itemView.findViewById(R.id.regist);
	                // type 1 makes registListener log the download as coming from the follow list
	                // page.
	                regist.setOnClickListener(new registListener(task.getRegisturl(),1,task.getGamename()));
	                funame.setOnClickListener(new mButtonListener(task.getGamename()));
	                // The row position is the index myloveListener removes from both mylovetasks
	                // and mylovelist.
	                setnotice.setOnClickListener(new myloveListener(position,task));
	                return itemView;
	        }
		}
	public void onRefresh() {
	}

	public void onLoadMore() {
		// Asks for more server rows for the current game, passing how many rows are already held;
		// for example, with 20 loaded it sends 20.
		TimeData.getInstance().androidclient.updataGameDes(TimeData.getInstance().gameinfo.getGamename(), TimeData.getInstance().gamedes.size());
	}
}
