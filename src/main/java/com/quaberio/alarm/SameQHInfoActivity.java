/*
 * Shows one game's code-grab details page and runs the grab flow. onCreate reads the game id,
 * name, title, download address, coin count and view state from the launching Intent, shows a
 * progress dialog and asks the shared socket client for the details. Replies come back as messages
 * on the static handler: 14 fills the page, 32 plays the chest animation, and 19 and 24 record
 * that a grab result arrived. The result dialog is built by whichever comes second, the
 * animation's end (isanimover) or the result (iscardinfoget). State such as cardinfo, gameinfo,
 * islogin and downid lives in the TimeData singleton, which other screens share.
 */
package com.quaberio.alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.download.downService;
import com.quaberio.dto.GameInfo;
import com.quaberio.mina.ReturnYanZheng;
import com.quaberio.mina.SocketClient;
import com.quaberio.model.CardNum;
import com.quaberio.model.GameManagement;
import com.quaberio.util.PhoneUtility;
import com.quaberio.util.Tools;
import com.quaberio.view.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SameQHInfoActivity extends BaseActivity {
	Context con;
	private long id;
	private String gamename;
	public Dialog dialog;
	ImageView yzimg;
	/**
	 * Replaced on each onCreate; the static senders and image loaders post to whichever instance
	 * was created last.
	 */
	public static Handler handler;
	private LinearLayout gonggao;
	private int currentViewId;
	private LinearLayout loading;
	/**
	 * Created once per process and reused by later instances; establishDb runs in each onCreate,
	 * and cleanup runs in each onPause.
	 */
	public static DBHelper mylovedb;
	String pagename = " ";
	public static Bitmap defaulIcon;
	private static Boolean hasTask = false;
	String temsearchgift = "";
	String xiazaidis = "";
	private String title_str;
	/**
	 * Default kept when the package meta-data lookup throws NameNotFoundException; otherwise it is
	 * overwritten with the UMENG_CHANNEL value.
	 */
	String tgmsg = "youxiqun";
	CustomProgressDialog xmwdialog;
	int coins = 0;
	/**
	 * Set by messages 19 and 24 when a grab result has arrived; reset by every result-dialog
	 * button.
	 */
	boolean iscardinfoget = false;
	/**
	 * Set when the chest animation's total frame time has elapsed; with iscardinfoget it decides
	 * which path builds the result dialog.
	 */
	boolean isanimover = false;
	/**
	 * From the Intent; the value 1 makes the animation path offer the coin tab instead of launch
	 * or download.
	 */
	public int viewstate;
	Thread adthread;
	public boolean isexit = false;
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isexit = false;
			hasTask = true;
		}
	};
	boolean exiting = false;
	PackageManager packageManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCurrentView(R.layout.same_qianghaoinfo);
		con = this;
		// The socket client is created lazily and kept in the singleton, so every screen sends
		// through the same instance.
		if (TimeData.getInstance().androidclient == null) {
			TimeData.getInstance().androidclient = new SocketClient();
		}
		initBaseView();
		// Assigned before any request is sent, so replies posted to the static handler reach this
		// instance.
		handler = createHandler();
		if (mylovedb == null) {
			mylovedb = new DBHelper(this);
		}
		mylovedb.establishDb();
		defaulIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.auto_serial_image_bg);
		TimeData.getInstance().pageindex = 2;

		// Stays visible until message 14 dismisses it and clears the reference.
		xmwdialog = CustomProgressDialog.createDialog(con);
		xmwdialog.setMessage("数据加载中...");
		xmwdialog.show();
		initView();
		packageManager = getPackageManager();
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			tgmsg = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		Intent intent = getIntent();
		// Defaults to 1 when the extra is absent; copied to cardinfoid, which the grab button and
		// the verification dialog send.
		id = intent.getLongExtra("id", 1);
		coins = intent.getIntExtra("coins", 0);
		viewstate = intent.getIntExtra("viewstate", 0);
		gamename = intent.getStringExtra("name");
		title_str = intent.getStringExtra("title");
		xiazaidis = intent.getStringExtra("downurl");
		TimeData.getInstance().pageindex = 2;
		TimeData.getInstance().cardinfoid = id;
		System.out.println("same id:" + id + "gamename:" + gamename);
		// The reply is expected as message 14, which fills the page from TimeData.gameinfo.
		TimeData.getInstance().androidclient.getQiangHaoInfo(id, gamename);
	}

	public void initView() {
		ImageButton kf_return = (ImageButton) this
				.findViewById(R.id.kf_return);
		kf_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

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
	 * The Handler is built in onCreate on the main thread, so every case runs there and may touch
	 * views directly. Each case keys on msg.what; unknown codes fall to default and are ignored.
	 */
	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Case 1 expects an HTML string in msg.obj; Tools.changeImageSrc rewrites it
					// before loading, with a null base URL.
					String context = (String) msg.obj;
					WebView gamecontext = (WebView) findViewById(R.id.gamedes_context);
					gamecontext.getSettings().setJavaScriptEnabled(true);
					gamecontext.getSettings().setSupportZoom(true);

					gamecontext.setBackgroundColor(Color.TRANSPARENT);
					// The WebView background is made fully transparent so the layout's own
					// background shows through the description.
					gamecontext.getBackground().setAlpha(0);
					gamecontext.getSettings().setTextSize(
							WebSettings.TextSize.NORMAL);
					gamecontext
							.getSettings()
							.setLayoutAlgorithm(
									WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

					// Registers these settings with the shared BrowserSettings observer, then
					// update pushes the current values to them.
					BrowserSettings.getInstance().addObserver(
							gamecontext.getSettings());
					BrowserSettings.getInstance().update();

					gamecontext.loadDataWithBaseURL(null,
							Tools.changeImageSrc(context), "text/html", "utf-8",
							null);
					gamecontext.invalidate();
					break;
				case 14:
					if (xmwdialog != null) {
						xmwdialog.dismiss();
						xmwdialog = null;
					}
					gotoQiangHaoInfo();
					break;
				case 19:
					// Dismisses the verification dialog held in the field; the local dialog
					// declared below is a separate variable.
					if (dialog != null) {
						dialog.dismiss();
					}
					iscardinfoget = true;
					// Clearing islogin lets the grab button send a new request.
					TimeData.getInstance().islogin = false;
					// If the animation is still running, nothing is shown here; the delayed
					// runnable in showkaiXiangZi builds the dialog when it ends.
					if (isanimover) {
						ImageView animview = (ImageView) findViewById(R.id.kxz);
						animview.setVisibility(View.GONE);
						LinearLayout line_bg = (LinearLayout) findViewById(R.id.all_qh_bg);
						line_bg.setVisibility(View.GONE);
						Dialog dialog = null;
						if (dialog == null) {
							// The clipboard receives cardinfo only when it is a code, as below.
							ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SameQHInfoActivity.this);
								System.out.println("cardinfo:"
										+ TimeData.getInstance().cardinfo);
								// The value "qhfalse" takes the else branch, which shows the limit
								// message with a single confirm button.
								if (!"qhfalse".equalsIgnoreCase(TimeData
										.getInstance().cardinfo)) {
									// An empty cardinfo shows the sold-out message; otherwise the
									// code is shown and, if Tools.isHanZi reports false, saved to
									// the database and copied.
									if (!""
											.equalsIgnoreCase(TimeData
													.getInstance().cardinfo)) {
										builder.setMessage("卡号："
												+ TimeData.getInstance().cardinfo
												+ "\r\n卡号会存储在“闹钟管理”-“存号箱”中");
										CardNum temcard = new CardNum();
										temcard.setCardinfo(TimeData
												.getInstance().cardinfo);
										temcard.setGamename(title_str);
										if (!Tools.isHanZi(temcard
												.getCardinfo())) {
											mylovedb.insertCunHao(temcard);
											clip.setText(TimeData.getInstance().cardinfo);
										}
									} else {
										builder.setMessage("已抢光！");
									}
								
								// A sold-out batch has no code: only a code is told as copied.
								if (!"".equalsIgnoreCase(TimeData.getInstance().cardinfo))
								builder.setTitle("卡号已经复制到剪切版！请立即激活！");

								boolean ishasapp = false;
								// Looks for the game among installed apps by case-insensitive name
								// match; the first match's package name is kept in pagename for
								// the launch button.
								for (com.quaberio.check.ApplicationInfo app : TimeData
										.getInstance().hasapplist) {
									if (gamename.equalsIgnoreCase(app.appName)) {
										ishasapp = true;
										pagename = app.packageName;
										break;
									}
								}
								if (ishasapp) {
									builder.setPositiveButton("立即激活",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Each button of the success dialog clears cardinfo
													// and both flags, so the next grab starts from a
													// clean state, and adds the game to hasQHname.
													dialog.dismiss();
													TimeData.getInstance().cardinfo = "";
													iscardinfoget = false;
													isanimover = false;
													TimeData.getInstance().hasQHname
															.add(gamename);
													 // Launches the installed game by the package found
													 // in the loop above.
													 Intent intent =packageManager.getLaunchIntentForPackage(pagename);  
												     startActivity(intent);
												}
											});
								} else {
									builder.setPositiveButton("下载游戏",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													TimeData.getInstance().cardinfo = "";
													iscardinfoget = false;
													isanimover = false;
													TimeData.getInstance().hasQHname
															.add(gamename);
													// As on the 下载 area, a null or empty address
													// opens and downloads nothing.
													if (xiazaidis == null || "".equalsIgnoreCase(xiazaidis)) {
														return;
													}
													// When isnotice is false the address opens in the
													// stock browser component; if that start throws, any
													// app that views the URI is used instead.
													if (!TimeData.getInstance().isnotice) {

														try {
															Intent intent = new Intent();
															intent.setAction(Intent.ACTION_VIEW);
															Uri content_url = Uri
																	.parse(xiazaidis);
															intent.setData(content_url);
															intent.setClassName(
																	"com.android.browser",
																	"com.android.browser.BrowserActivity");
															startActivity(intent);
														} catch (Exception e) {
															Intent intent = new Intent();
															intent.setAction(Intent.ACTION_VIEW);
															Uri content_url = Uri
																	.parse(xiazaidis);
															intent.setData(content_url);
															startActivity(intent);
														}
													} else {
														// Otherwise the download goes to downService; downid
														// is incremented first, so each request gets a new
														// titleId, e.g. 4 becomes 5.
														GameManagement gm = new GameManagement();
														gm.setTitle(gamename);
														gm.setPicurl(TimeData
																.getInstance().gameinfo
																.getPicurl());
														gm.setUrl(xiazaidis);
														TimeData.getInstance().downid++;
														gm.setId(TimeData
																.getInstance().downid);
														Intent updateIntent = new Intent(
																SameQHInfoActivity.this,
																downService.class);
														updateIntent
																.putExtra(
																		"titleId",
																		TimeData.getInstance().downid);
														updateIntent
																.putExtra("name",
																		gm.getTitle());
														updateIntent
																.putExtra("url",
																		gm.getUrl());
														updateIntent
																.putExtra("picurl",
																		gm.getPicurl());
														startService(updateIntent);
													}
													Tools.MyDownEvent(con,
															gamename,
															"抢号成功弹框");
													Toast toast = Toast.makeText(con,
															"开始下载!",
															Toast.LENGTH_LONG);
													toast.show();
												}
											});
								}
								// The cancel button resets the same state as the others, so a
								// dismissed result does not block the next grab.
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												TimeData.getInstance().cardinfo = "";
												iscardinfoget = false;
												isanimover = false;
												TimeData.getInstance().hasQHname
														.add(gamename);
											}
										});
							} else {
								System.out.println("cardinfo:"
										+ TimeData.getInstance().cardinfo);
								builder.setMessage("抢号超过指定次数！");
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												TimeData.getInstance().cardinfo = "";
												iscardinfoget = false;
												isanimover = false;
											}
										});
							}
							// The builder is created for every result, so each arrival shows a
							// fresh dialog.
							dialog = builder.create();
						}
						dialog.show();
					}
					break;
				// Case 24 marks the result as arrived like case 19 but always shows the limit
				// message, and only once the animation has ended.
				case 24:
					System.out.println("24");
					if (dialog != null) {
						dialog.dismiss();
					}
					iscardinfoget = true;
					TimeData.getInstance().islogin = false;
					if (isanimover) {
						ImageView animview = (ImageView) findViewById(R.id.kxz);
						animview.setVisibility(View.GONE);
						LinearLayout line_bg = (LinearLayout) findViewById(R.id.all_qh_bg);
						line_bg.setVisibility(View.GONE);
						Dialog dialog = null;
						if (dialog == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SameQHInfoActivity.this);
							builder.setMessage("抢号超过指定次数！");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Unlike the success dialog, confirming the limit
											// message does not add the game to hasQHname.
											TimeData.getInstance().cardinfo = "";
											iscardinfoget = false;
											isanimover = false;

										}
									});
							dialog = builder.create();
						}
						dialog.show();
					}
					break;
				case 28:
					// The verification picture arrives as a Bitmap; it goes into yzimg, the view
					// set by showYZDialog.
					Bitmap img = (Bitmap) msg.obj;
					if (img != null) {
						yzimg.setImageBitmap(img);
					} else {
						System.out.println("img null!");
					}
					break;
				case 29:
					String info = (String) msg.obj;
					// Case 29 shows the message text from msg.obj as a short toast.
					Toast.makeText(con, info, Toast.LENGTH_SHORT).show();
					break;
				case 32:
					showkaiXiangZi();
					break;
				case 33:
					if (dialog != null) {
						dialog.dismiss();
					}
					break;
				case 35:
					// Requests verification with id 0 and type 2, then tells MainActivity with
					// message 3 carrying the same pair and the tag "denglu".
					TimeData.getInstance().androidclient.getCardYanZheng(0, 2);
					Message mmsg = new Message();
					mmsg.what = 3;
					mmsg.arg1 = 0;
					mmsg.arg2 = 2;
					mmsg.obj = "denglu";
					MainActivity.handler.sendMessage(mmsg);
					break;
				case 96:
					// Cases 96 and 98 both resend the last request through the client; 98 also
					// counts the retry in resendtimes.
					TimeData.getInstance().androidclient.reSend();
					TimeData.getInstance().islogin = false;
					break;
				case 97:
					// Cases 97, 99 and 9 hide the loading view and clear islogin; 99 and 9 also
					// show a toast.
					TimeData.getInstance().islogin = false;
					loading.setVisibility(View.GONE);
					break;
				case 98:
					TimeData.getInstance().androidclient.reSend();
					TimeData.getInstance().islogin = false;
					TimeData.getInstance().resendtimes++;
					break;
				case 99:
					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
					Toast.makeText(SameQHInfoActivity.this, "连接超时，请重试！",
							Toast.LENGTH_SHORT).show();
					break;
				case 9:
					Toast.makeText(con, "获取失败!", Toast.LENGTH_SHORT).show();
					loading.setVisibility(View.GONE);
					TimeData.getInstance().islogin = false;
					break;
				case 2:
					// Case 2 starts MainActivity and finishes this page.
					Intent intent = new Intent(SameQHInfoActivity.this,
							MainActivity.class);
					startActivity(intent);
					loading.setVisibility(View.GONE);
					finish();
					break;
				case 4:// 显示积分
					System.out.println("get coin....."
							+ TimeData.getInstance().xmcoin);
					TextView coin = (TextView) findViewById(R.id.cointv);
					// The coin view is null-checked because findViewById returns null when the
					// layout lacks it.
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

	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Blocks the calling thread; an interrupt is printed and swallowed, so the caller cannot tell
	 * the sleep ended early.
	 */
	public void sleepThread(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * Posts a bare message with only what set; if no instance has created the handler yet, the
	 * message is dropped and only logged.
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

	protected void onPause() {
		super.onPause();
		if (mylovedb != null) {
			mylovedb.cleanup();
		}
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		// Records MainActivity's current tab and resets pageindex to this page's value, then posts
		// message 4 to refresh the coin count.
		TimeData.getInstance().activityTag = MainActivity.mHost
				.getCurrentTab();
		TimeData.getInstance().pageindex = 2;
		sendhandlerMessage(4);
		MobclickAgent.onResume(this);
	}

	/**
	 * Needs TimeData.gameinfo already filled; every label, the icon and the download listener read
	 * it.
	 */
	public void gotoQiangHaoInfo() {
		MobclickAgent.onEvent(this, "goto qianghao!", "pass", 5);
		ImageView imageview = (ImageView) findViewById(R.id.gamedesiamge);
		// The game icon is drawn with corners rounded by a radius of 10.
		imageview.setBackgroundDrawable(new BitmapDrawable(Tools.toRoundCorner(
				TimeData.getInstance().gameinfo.getGameicon(), 10)));
		ImageButton appset = (ImageButton) findViewById(R.id.kf_appset);
		appset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.tabtn.setChecked(true);
				MainActivity.mHost.setCurrentTabByTag("MGAME");
			}
		});
		// The app-settings button is hidden unless isapp is set; its click switches MainActivity
		// to the MGAME tab.
		if(!TimeData.getInstance().isapp){
			appset.setVisibility(View.GONE);
		}
		imageview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the icon sets the grab type and notice flags to 1 and switches
				// MainActivity to the KF tab.
				TimeData.getInstance().qianghaotype = 1;
				TimeData.getInstance().timenotice = 1;
				MainActivity.btn2.setChecked(true);
				MainActivity.mHost.setCurrentTabByTag("KF");
			}
		});

		TextView gamename_tv = (TextView) findViewById(R.id.gamedes_name);
		gamename_tv.setText(title_str);
		TextView gameleixing = (TextView) findViewById(R.id.gamedes_leixing);
		gameleixing.setText("类型：" + TimeData.getInstance().gameinfo.getGamebigtype());
		TextView gameticai = (TextView) findViewById(R.id.gamedes_ticai);
		gameticai.setText("题材：" + TimeData.getInstance().gameinfo.getTheme());
		TextView gamekaifa = (TextView) findViewById(R.id.gamedes_kaifa);
		// Size suffixes are compared case-sensitively; "35m" or "35MB" are shown unchanged, while
		// "35" is shown as "35M".
		if (TimeData.getInstance().gameinfo.getSize().endsWith("M")
				|| TimeData.getInstance().gameinfo.getSize().endsWith("m")
				|| TimeData.getInstance().gameinfo.getSize().endsWith("兆")
				|| TimeData.getInstance().gameinfo.getSize().endsWith("MB")
				|| TimeData.getInstance().gameinfo.getSize().endsWith("mb")) {
			gamekaifa.setText("大小：" + TimeData.getInstance().gameinfo.getSize());
		} else {
			gamekaifa.setText("大小：" + TimeData.getInstance().gameinfo.getSize() + "M");
		}
		TextView gamehuamian = (TextView) findViewById(R.id.gamedes_huamian);
		gamehuamian.setText("画面：" + TimeData.getInstance().gameinfo.getPicture());

		LinearLayout xiazai = (LinearLayout) findViewById(R.id.xiazai);
		// The listener captures gameinfo and the address as they are now; later changes to either
		// field do not reach it.
		xiazai.setOnClickListener(new xiazaiListener(
				TimeData.getInstance().gameinfo, xiazaidis));
		ImageButton qianghao = (ImageButton) findViewById(R.id.qianghao);
		qianghao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Tools.isNetWork(con)) {
					// A tap while islogin is set sends nothing; the reply and error messages clear
					// it. Type 1 is sent when coins is positive, else 0.
					if (!TimeData.getInstance().islogin) {
						if (coins > 0) {
							getCardInfo(TimeData.getInstance().cardinfoid, 1);
						} else {
							getCardInfo(TimeData.getInstance().cardinfoid, 0);
						}
					}
				} else {
					Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}

	/**
	 * Every layout passed here must contain the loading view, which is looked up and hidden right
	 * after setContentView.
	 */
	public void setCurrentView(int id) {
		System.out.println("curview:" + id);
		currentViewId = id;
		setContentView(id);
		loading = (LinearLayout) findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
	}

	/**
	 * Same behaviour as sendHandlerMessage: a null handler drops the message with a log line.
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

	public static void getBitmap(String picurl, ImageView imageView) {
		// A path not starting with "http" gets the server prefix, e.g. "/img/a.png" becomes server
		// plus "/img/a.png"; the full URL is stored as the view's tag for the loader.
		if (!(picurl.startsWith("http"))) {
			StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl = stringb.toString();
		}
		imageView.setTag(picurl);
		// The loader is given the static handler and the default icon decoded in onCreate, so it
		// depends on an instance having been created.
		AsynImageLoader mImageAsynLoader = new AsynImageLoader(handler);
		mImageAsynLoader.loadBitmap(imageView, defaulIcon);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is reported as handled; other keys are left to the system.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * Opens or downloads the game from the captured address; a null or empty address makes the
	 * click do nothing at all.
	 */
	public class xiazaiListener implements View.OnClickListener {
		GameInfo gameinfo;
		String giftaddress;
		String gamename;

		public xiazaiListener(GameInfo gameinfo, String giftaddress) {
			this.giftaddress = giftaddress;
			this.gameinfo = gameinfo;
			// This gamename comes from gameinfo, not from the Intent extra the result dialog uses.
			this.gamename = gameinfo.getGamename();
		}

		@Override
		public void onClick(View v) {
			if ((giftaddress != null) && (!"".equalsIgnoreCase(giftaddress))) {
				// The prepare count and the download event are sent only when a network is
				// available; opening or downloading happens either way.
				if (Tools.isNetWork(con)) {
					TimeData.getInstance().androidclient.addPrepareNum(gamename);
					Tools.MyDownEvent(con, gamename, "抢号详情页面 ");
				}
				// Same branch as the result dialog: a browser view when isnotice is false,
				// otherwise a downService request with a newly incremented downid.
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
					gm.setTitle(gamename);
					gm.setPicurl(TimeData.getInstance().gameinfo.getPicurl());
					gm.setUrl(giftaddress);
					TimeData.getInstance().downid++;
					gm.setId(TimeData.getInstance().downid);
					Intent updateIntent = new Intent(SameQHInfoActivity.this,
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

	public void startDownload(String url) {
	}

	/**
	 * Builds the verification dialog and keeps it in the field, so messages 19, 24 and 33 can
	 * dismiss it. The type is passed with both requests.
	 */
	public void showYZDialog(final int type) {
		dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.mydialog);
		TextView view = (TextView) dialog.findViewById(R.id.changeimg);
		yzimg = (ImageView) dialog.findViewById(R.id.yzimg);
		Button qd_btn = (Button) dialog.findViewById(R.id.dialog_button_ok);
		Button qx_btn = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		// Tapping the picture asks the client for another one for the same card id and type.
		yzimg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeData.getInstance().androidclient.getCardYanZheng(
						TimeData.getInstance().cardinfoid, type);
			}
		});
		final EditText yzedit = (EditText) dialog.findViewById(R.id.yzedit);
		qd_btn.setText("确定");
		qd_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text is sent as-is with the card id and type; the dialog stays open
				// until a reply dismisses it or the user cancels.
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

	/**
	 * Plays the one-shot chest animation, then waits its summed frame time before trying to show
	 * the result.
	 */
	public void showkaiXiangZi() {
		LinearLayout line_bg = (LinearLayout) findViewById(R.id.all_qh_bg);
		line_bg.setVisibility(View.VISIBLE);
		final ImageView animview = (ImageView) findViewById(R.id.kxz);
		animview.setBackgroundResource(R.anim.kaixiangzi);
		// Reset before the animation starts, so a result arriving meanwhile is held until the
		// runnable below runs.
		isanimover = false;
		AnimationDrawable anim = (AnimationDrawable) animview.getBackground();
		System.out.println("anim stop:");
		anim.setOneShot(true);
		anim.start();
		animview.setVisibility(View.VISIBLE);
		int duration = 0;
		// The delay is the sum of all frame durations, e.g. three frames of 100 ms give 300 ms.
		for (int i = 0; i < anim.getNumberOfFrames(); ++i) {
			duration += anim.getDuration(i);
		}
		// show the result once the chest-opening animation has finished
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				isanimover = true;
				// If the result has not arrived yet, nothing is shown here; message 19 or 24
				// builds the dialog when it arrives.
				if (iscardinfoget) {
					animview.setVisibility(View.GONE);
					LinearLayout line_bg = (LinearLayout) findViewById(R.id.all_qh_bg);
					line_bg.setVisibility(View.GONE);
					Dialog dialog = null;
					if (dialog == null) {
						ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						System.out.println("cardinfo2:"
								+ TimeData.getInstance().cardinfo);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SameQHInfoActivity.this);
							if (!"qhfalse".equalsIgnoreCase(TimeData
									.getInstance().cardinfo)) {
								if (!""
										.equalsIgnoreCase(TimeData
												.getInstance().cardinfo)) {
									builder.setMessage("卡号："
											+ TimeData.getInstance().cardinfo
											+ "\n卡号会存储在“闹钟管理”-“存号箱”中");
									CardNum temcard = new CardNum();
									temcard.setCardinfo(TimeData.getInstance().cardinfo);
									temcard.setGamename(title_str);
									if (!Tools.isHanZi(temcard.getCardinfo())) {
										mylovedb.insertCunHao(temcard);
										clip.setText(TimeData.getInstance().cardinfo);
									}
								} else {
									builder.setMessage("已抢光！");
								}
							
							if (!"".equalsIgnoreCase(TimeData.getInstance().cardinfo))
							builder.setTitle("卡号已经复制到剪切版！请立即激活！");
							// With viewstate 1 the positive button switches to the XMCOIN tab
							// instead of launching or downloading the game.
							if (viewstate != 1) {
								boolean ishasapp = false;
								for (com.quaberio.check.ApplicationInfo app : TimeData
										.getInstance().hasapplist) {
									if (gamename.equalsIgnoreCase(app.appName)) {
										ishasapp = true;
										pagename = app.packageName;
										break;
									}
								}
								if (ishasapp) {
									builder.setPositiveButton("立即激活",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													TimeData.getInstance().cardinfo = "";
													iscardinfoget = false;
													isanimover = false;
													TimeData.getInstance().hasQHname
															.add(gamename);
													 Intent intent =packageManager.getLaunchIntentForPackage(pagename);  
												     startActivity(intent);
												}
											});
								} else {
									builder.setPositiveButton("下载游戏",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													TimeData.getInstance().cardinfo = "";
													iscardinfoget = false;
													isanimover = false;
													TimeData.getInstance().hasQHname
															.add(gamename);
													if (xiazaidis == null || "".equalsIgnoreCase(xiazaidis)) {
														return;
													}
													if (!TimeData.getInstance().isnotice) {

														try {
															Intent intent = new Intent();
															intent.setAction(Intent.ACTION_VIEW);
															Uri content_url = Uri
																	.parse(xiazaidis);
															intent.setData(content_url);
															intent.setClassName(
																	"com.android.browser",
																	"com.android.browser.BrowserActivity");
															startActivity(intent);
														} catch (Exception e) {
															Intent intent = new Intent();
															intent.setAction(Intent.ACTION_VIEW);
															Uri content_url = Uri
																	.parse(xiazaidis);
															intent.setData(content_url);
															startActivity(intent);
														}
													} else {
														GameManagement gm = new GameManagement();
														gm.setTitle(gamename);
														gm.setPicurl(TimeData
																.getInstance().gameinfo
																.getPicurl());
														gm.setUrl(xiazaidis);
														TimeData.getInstance().downid++;
														gm.setId(TimeData
																.getInstance().downid);
														Intent updateIntent = new Intent(
																SameQHInfoActivity.this,
																downService.class);
														updateIntent
																.putExtra(
																		"titleId",
																		TimeData.getInstance().downid);
														updateIntent
																.putExtra(
																		"name",
																		gm.getTitle());
														updateIntent
																.putExtra("url",
																		gm.getUrl());
														updateIntent
																.putExtra(
																		"picurl",
																		gm.getPicurl());
														startService(updateIntent);
													}
													Tools.MyDownEvent(con,
															gamename,
															"抢号成功弹框");
													Toast toast = Toast.makeText(
															con,
															"开始下载!",
															Toast.LENGTH_LONG);
													toast.show();
												}
											});
								}
							} else {
								builder.setPositiveButton("获取熊猫币",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												MainActivity.tabtn
														.setChecked(true);
												MainActivity.mHost
														.setCurrentTabByTag("XMCOIN");
												// This button leaves cardinfo and both flags
												// unchanged; only the cancel button resets them on
												// this path.
												dialog.dismiss();
											}
										});
							}
							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											TimeData.getInstance().cardinfo = "";
											iscardinfoget = false;
											isanimover = false;
											TimeData.getInstance().hasQHname
													.add(gamename);

										}
									});
						} else {
							System.out.println("cardinfo:"
									+ TimeData.getInstance().cardinfo);
							builder.setMessage("抢号超过指定次数！");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											TimeData.getInstance().cardinfo = "";
											iscardinfoget = false;
											isanimover = false;
										}
									});
						}
						dialog = builder.create();
					}
					dialog.show();
				}
			}
		}, duration);
	}

	/**
	 * The native call runs on a new thread, off the main thread; its string result goes to
	 * ReturnYanZheng.handle with code 2022.
	 */
	public void getCardInfo(final long id, final int type) {
		new Thread() {
			public void run() {
				// Arguments are passed as strings: "new" prefixed to the device UUID, the IMEI,
				// the type and the card id.
				String str = stringFromJNI2(con,
						"new" + TimeData.getInstance().uuidutil.getDeviceUuid()
								.toString(), PhoneUtility.getIMEI(con),
						String.valueOf(type), String.valueOf(id));
				new ReturnYanZheng().handle(2022, str);
			}
		}.start();
	}

	public native String stringFromJNI2(Context con, String uuid, String imei, String type, String id);

	static {
		// Runs at class initialization, so the native library is loaded before any instance can
		// call stringFromJNI2.
		System.loadLibrary("hello-jni");
	}

	/**
	 * Pages over a caller-supplied view list; each view is also its own key object.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			System.out.println("addviewgggg:" + position);
			// Each page view is inserted at index 0 of the container and returned as the key.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size(); // 返回页卡的数量
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself.
			return arg0 == arg1;
		}
	}
}
