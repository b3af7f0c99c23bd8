/*
 * Hosts a three-tab screen and the rows of a game download list. Each tab page is the decor view
 * of an activity started through LocalActivityManager and shown in a ViewPager. A radio-button
 * strip above it moves an indicator image and switches pages, and swiping a page clicks the
 * matching radio so both stay in step. The game list shows one of the shared TimeData lists,
 * chosen by viewid, through MGameAdapter. The text of each row's action label decides what
 * DownClick does. A DownloadTask creates or reuses a Downloader kept in TimeData.downloaders under
 * its url, and progress comes back as messages to the static handler, which updates the row and
 * switches it to the install state when the bar is full.
 */
package com.quaberio.alarm;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.download.Dao;
import com.quaberio.download.DownloadInfo;
import com.quaberio.download.Downloader;
import com.quaberio.download.LoadInfo;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MGameActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener, XListView.IXListViewListener {
	/**
	 * Directory under external storage where startDownload writes each APK (SD_DIR plus the file
	 * name taken from the url) and where installNewApk and the install clicks look for it.
	 */
	public static final String SD_DIR = Environment
			.getExternalStorageDirectory()
			+ "/downloadapk/";

	private TextView textView;
	private RadioGroup myRadioGroup;
	/**
	 * Static so that sendHandlerMessage, getBitmap and Downloader instances can reach it without
	 * an activity reference; each new instance replaces it in init.
	 */
	public static Handler handler;
	/**
	 * Selects the shared list behind the list view: 0 is gmupdatelist, 1 is gminstalllist and 2 is
	 * gmdownlist. Any other value builds mgameAdapter over gmlist, which the setAdapter switches
	 * do not attach. onCreate starts it at 2.
	 */
	public int viewid = 0;
	public Context con;
	private XListView listView;

	/**
	 * mgameAdapter1 to mgameAdapter3 are built lazily, one per list, and reused afterwards;
	 * mgameAdapter is rebuilt whenever the default case runs.
	 */
	private MGameAdapter mgameAdapter, mgameAdapter1, mgameAdapter2,
			mgameAdapter3;
	private LinearLayout layout, titleLayout, loading;

	/**
	 * Timer that clears isexit 2000 ms after the first back press; it is cancelled and replaced on
	 * every new first press.
	 */
	Timer tExit;
	TimerTask task;
	/**
	 * Placeholder bitmap handed to AsynImageLoader together with each image view whose icon is
	 * loaded remotely.
	 */
	public static Bitmap defaulIcon;

	/**
	 * Hosts the three tab activities; onCreate must call dispatchCreate on it before init starts
	 * them in iniVariable.
	 */
	LocalActivityManager manager = null;
	private ViewPager mViewPager;
	private ArrayList<View> mViews;
	private ImageView mImageView;
	private HorizontalScrollView mHorizontalScrollView;
	/**
	 * Left edge of the last checked radio, used as the starting x of the next indicator slide; it
	 * starts at 0, which matches the first tab.
	 */
	private float mCurrentCheckedRadioLeft;

	/**
	 * Radio ids are radioBaseId plus the tab index, so an id minus the base gives the page and the
	 * reverse gives the radio; page 2 is id 1002.
	 */
	private int radioBaseId = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		setContentView(R.layout.taskmain);

		viewid = 2;
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		init();
		initBaseView();
		System.out.println("init mgame!");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	/**
	 * Asks androidclient to fetch the game data; it does nothing while the client has not been
	 * created.
	 */
	public void initList() {
		if (TimeData.getInstance().androidclient != null) {
			TimeData.getInstance().androidclient.getMGame();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initBaseView();
		MobclickAgent.onResume(this);
		updataList();
	}

	/**
	 * getTitleInfo must fill titleList before initGroup builds one radio per entry. The handler is
	 * created last, so until then sendHandlerMessage only works if an earlier instance set it.
	 */
	public void init() {
		getTitleInfo();
		initGroup();
		iniListener();
		iniVariable();
		// The installed-app list is loaded here only when it is still empty; updataList reloads it
		// every time.
		if (TimeData.getInstance().hasapplist.size() == 0) {
			Tools.getHasApp(con);
		}
		handler = createHandler();
	}

	private Handler createHandler() {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String str;
				switch (msg.what) {
				// Clears islogin, which updateMGame set so that only one request is open at a
				// time. Only the download list (viewid 2) can page, and only while isgmover is
				// false. Pull-to-refresh is always off.
				case 1:
					System.out.println("message1");
					TimeData.getInstance().islogin = false;
					loading.setVisibility(View.GONE);
					switch (viewid) {
					case 0:
						if (mgameAdapter1 == null) {
							mgameAdapter1 = new MGameAdapter(con,
									R.layout.show_mgame,
									TimeData.getInstance().gmupdatelist);
						}

						break;
					case 1:
						if (mgameAdapter2 == null) {
							mgameAdapter2 = new MGameAdapter(con,
									R.layout.show_mgame,
									TimeData.getInstance().gminstalllist);
						}
						break;
					case 2:
						if (mgameAdapter3 == null) {
							mgameAdapter3 = new MGameAdapter(con,
									R.layout.show_mgame,
									TimeData.getInstance().gmdownlist);
						}
						break;
					default:
						mgameAdapter = new MGameAdapter(con,
								R.layout.show_mgame, TimeData.getInstance().gmlist);
						break;
					}

					if (viewid == 2) {
						if (TimeData.getInstance().isgmover) {
							listView.setPullLoadEnable(false);

						} else {
							listView.setPullLoadEnable(true);
						}
					} else {
						listView.setPullLoadEnable(false);
					}

					listView.setPullRefreshEnable(false);

					switch (viewid) {
					case 0:
						listView.setAdapter(mgameAdapter1);
						break;
					case 1:
						listView.setAdapter(mgameAdapter2);
						break;
					case 2:
						listView.setAdapter(mgameAdapter3);
						break;
					}

					break;
				// Same as case 1, but it also requests the data again through initList and closes
				// the load-more footer. The adapter then gets notifyDataSetChanged, because it
				// wraps the TimeData list itself, so new entries show without building a new
				// adapter.
				case 2:
					TimeData.getInstance().islogin = false;
					loading.setVisibility(View.GONE);
					initList();
					switch (viewid) {
					case 0:
						if (mgameAdapter1 == null) {
							mgameAdapter1 = new MGameAdapter(con,
									R.layout.show_mgame,
									TimeData.getInstance().gmupdatelist);
						}

						break;
					case 1:
						if (mgameAdapter2 == null) {
							mgameAdapter2 = new MGameAdapter(con,
									R.layout.show_mgame,
									TimeData.getInstance().gminstalllist);
						}
						break;
					case 2:
						if (mgameAdapter3 == null) {
							mgameAdapter3 = new MGameAdapter(con,
									R.layout.show_mgame,
									TimeData.getInstance().gmdownlist);
						}
						break;
					default:
						mgameAdapter = new MGameAdapter(con,
								R.layout.show_mgame, TimeData.getInstance().gmlist);
						break;
					}

					if (viewid == 2) {
						if (TimeData.getInstance().isgmover) {
							listView.setPullLoadEnable(false);

						} else {
							listView.setPullLoadEnable(true);
						}
					} else {
						listView.setPullLoadEnable(false);
					}
					listView.stopLoadMore();
					listView.setPullRefreshEnable(false);
					switch (viewid) {
					case 0:
						listView.setAdapter(mgameAdapter1);
						break;
					case 1:
						listView.setAdapter(mgameAdapter2);
						break;
					case 2:
						listView.setAdapter(mgameAdapter3);
						break;
					}
					switch (viewid) {
					case 0:
						if (mgameAdapter1 != null) {
							mgameAdapter1.notifyDataSetChanged();
						}

						break;
					case 1:
						if (mgameAdapter2 != null) {
							mgameAdapter2.notifyDataSetChanged();
						}
						break;
					case 2:
						if (mgameAdapter3 != null) {
							mgameAdapter3.notifyDataSetChanged();
						}
						break;
					}
					break;
				// obj is the url and arg1 a byte count added to the bar. When progress reaches
				// exactly the max, the row changes to the install state and the downloader is
				// deleted, reset and dropped from the map, so the next click starts from nothing.
				// The bar's parent is climbed three levels to reach the row layout, so this relies
				// on how show_mgame nests its views.
				case 3:

					String url = (String) msg.obj;
					int length = msg.arg1;

					ProgressBar bar = ProgressBars.get(url);
					if (bar != null) {

						bar.incrementProgressBy(length);
						if (bar.getProgress() == bar.getMax()) {
							RelativeLayout layout = (RelativeLayout) bar
									.getParent().getParent().getParent();
							TextView caozuo = (TextView) layout
									.findViewById(R.id.caozuo);
							ImageView downicon = (ImageView) layout
									.findViewById(R.id.down);
							caozuo.setText("请安装");
							downicon.setBackgroundResource(R.drawable.chk_install);
							Toast.makeText(MGameActivity.this, "下载完成！",
									Toast.LENGTH_SHORT).show();

							layout.removeView(bar);
							ProgressBars.remove(url);
							TimeData.getInstance().downloaders.get(url).delete(
									url);
							TimeData.getInstance().downloaders.get(url).reset();
							TimeData.getInstance().downloaders.remove(url);
						}

					}

					break;

				case 4:
					if (TimeData.getInstance().addxmcoin != 0) {
						Toast toast = Toast.makeText(con, "恭喜您获得"
								+ TimeData.getInstance().addxmcoin + "熊猫币!",
								Toast.LENGTH_SHORT);
						toast.show();
						TimeData.getInstance().addxmcoin = 0;
					}
					break;
				// arg1 is a percentage and obj the url. The bar from the map is replaced by a scan
				// of the visible rows for the bar whose tag equals the url, ignoring case, because
				// getView re-tags recycled bars with each row's current url. For example, 57 only
				// sets the text to 57%, while 100 with a max of 100 also runs the completion steps
				// below.
				case 5:
					int process = msg.arg1;
					String url2 = (String) msg.obj;
					ProgressBar bar2 = ProgressBars.get(url2);
					boolean ishave = false;
					for (int i = 0; i < listView.getChildCount(); i++) {
						LinearLayout ll = (LinearLayout) listView
								.getChildAt(i);
						bar2 = (ProgressBar) ll.findViewById(R.id.proo);
						TextView jindu = (TextView) ll.findViewById(R.id.jindu);
						if (bar2 != null) {
							if (url2.equalsIgnoreCase(bar2.getTag().toString())) {
								bar2.setProgress(process);
								ishave = true;
								jindu.setText(process + "%");
								break;
							}
						}
					}
					if (bar2 != null && ishave) {
						if (bar2.getProgress() >= bar2.getMax()) {
							RelativeLayout layout = (RelativeLayout) bar2
									.getParent().getParent().getParent();
							TextView caozuo = (TextView) layout
									.findViewById(R.id.caozuo);
							ImageView downicon = (ImageView) layout
									.findViewById(R.id.down);
							// Completion is reported through Tools.MyDownEvent only when the
							// network is up; otherwise a toast asks the user to connect, and the
							// row still changes to the install state.
							if (Tools.isNetWork(con)) {
								TextView gamename = (TextView) layout
										.findViewById(R.id.kf_gamename);
								Tools.MyDownEvent(con, gamename.getText()
										.toString(), "游戏管理页面 ");
							} else {
								Toast toast = Toast.makeText(con, "请连接网络!",
										Toast.LENGTH_SHORT);
								toast.show();
							}

							caozuo.setText("请安装");
							downicon.setBackgroundResource(R.drawable.chk_install);
							Toast.makeText(MGameActivity.this, "下载完成！",
									Toast.LENGTH_SHORT).show();

							bar2.setVisibility(View.GONE);
							ProgressBars.remove(url2);
							Downloader downloader = TimeData.getInstance().downloaders
									.get(url2);
							if (downloader != null) {
								downloader.delete(url2);
								downloader.reset();
							}
							TimeData.getInstance().downloaders.remove(url2);
						}
					}

					break;
				// obj is the toast text, which is also passed to addCoin with an id made of "new"
				// plus the device UUID and the arguments 4 and 0.
				case 10:
					str = (String) msg.obj;
					System.out.println("str:" + str);
					Toast.makeText(con, str, Toast.LENGTH_SHORT).show();
					TimeData
							.getInstance()
							.androidclient
							.addCoin(
									"new"
											+ TimeData
													.getInstance().uuidutil.getDeviceUuid()
													.toString(), str, 4, 0);
					break;
				case 11:
					initBaseView();
					break;
				case 12:
					// The coin view is looked up each time and may be missing from the current
					// layout, hence the null check.
					TextView coin = (TextView) findViewById(R.id.cointv);
					if (coin != null) {
						coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
					}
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
	 * Sends only a what id, with no obj or arg1, so it suits ids 1, 2, 4, 11 and 12 but not 3, 5
	 * or 10, which read those fields.
	 */
	public static void sendHandlerMessage(int id) {
		Message m;
		if (handler != null) {
			m = new Message();
			m.what = id;
			handler.sendMessage(m);
		} else {
			System.out.println("get mgame false!");
		}

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		updateMGame(TimeData.getInstance().gmlist.size());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.updata:
			viewid = 0;
			break;
		case R.id.downing:
			viewid = 2;
			break;
		}
		System.out.println("oncheck!" + viewid);
		switch (viewid) {
		case 0:
			if (mgameAdapter1 == null) {
				mgameAdapter1 = new MGameAdapter(con, R.layout.show_mgame,
						TimeData.getInstance().gmupdatelist);
			}

			break;
		case 1:
			if (mgameAdapter2 == null) {
				mgameAdapter2 = new MGameAdapter(con, R.layout.show_mgame,
						TimeData.getInstance().gminstalllist);
			}
			break;
		case 2:
			if (mgameAdapter3 == null) {
				mgameAdapter3 = new MGameAdapter(con, R.layout.show_mgame,
						TimeData.getInstance().gmdownlist);
			}
			break;
		default:
			mgameAdapter = new MGameAdapter(con, R.layout.show_mgame,
					TimeData.getInstance().gmlist);
			break;
		}

		if (viewid == 2) {
			if (TimeData.getInstance().isgmover) {
				listView.setPullLoadEnable(false);

			} else {
				listView.setPullLoadEnable(true);
			}
		} else {
			listView.setPullLoadEnable(false);
		}

		listView.setPullRefreshEnable(false);

		switch (viewid) {
		case 0:
			listView.setAdapter(mgameAdapter1);
			break;
		case 1:
			listView.setAdapter(mgameAdapter2);
			break;
		case 2:
			listView.setAdapter(mgameAdapter3);
			break;
		}
	}

	/**
	 * Wraps one of the shared TimeData lists directly. getCount and getItem read items, so
	 * changing that list and calling notifyDataSetChanged refreshes the rows, and setItems swaps
	 * the source list.
	 */
	public class MGameAdapter extends ArrayAdapter<GameManagement> {

		private List<GameManagement> items;
		private final Context context;

		public MGameAdapter(Context context, int textViewResourceId,
				List<GameManagement> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
			System.out.println("new adapter!");
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<GameManagement> getItems() {
			return items;
		}

		public void setItems(List<GameManagement> items) {
			this.items = items;
		}

		@Override
		public GameManagement getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids are not stable when the list order changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder = null;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_mgame, null);
				holder = new ViewHolder();

				holder.gamename = (TextView) itemView
						.findViewById(R.id.kf_gamename);
				holder.gamesize = (TextView) itemView
						.findViewById(R.id.kf_gamesize);
				holder.banben = (TextView) itemView.findViewById(R.id.banben);
				holder.kouhao = (TextView) itemView.findViewById(R.id.jieshao);
				holder.downicon = (ImageButton) itemView.findViewById(R.id.down);
				holder.caozuo = (TextView) itemView.findViewById(R.id.caozuo);
				holder.jindu = (TextView) itemView.findViewById(R.id.jindu);
				holder.gameicon = (ImageView) itemView
						.findViewById(R.id.kf_gameicon);
				holder.bar = (ProgressBar) itemView.findViewById(R.id.proo);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			if (items.size() > 0) {
				GameManagement task = items.get(position);
				// isfirst holds Dao's isHasInfors answer for the url. Only when it is false are
				// the saved LoadInfo and the shared Downloader looked up; when it is true both
				// stay null.
				boolean isfirst = isFirst(task.getUrl());
				LoadInfo loadinfo = null;
				Downloader downloader = null;
				if (!isfirst) {
					loadinfo = getDownloaderInfors(task.getUrl());
					downloader = TimeData.getInstance().downloaders.get(task
							.getUrl());

				}
				holder.gamename.setText(task.getTitle());
				holder.gamename.setTag(task.getUrl());
				// The unit test reads TimeData's gameinfo size, while the text shown is the row's
				// own size. If gameinfo ends in M, m, MB, mb or 兆, the row size is shown as it is;
				// otherwise M is appended, so a row size of 12 shows as 12M.
				if (TimeData.getInstance().gameinfo.getSize().endsWith("M")
						|| TimeData.getInstance().gameinfo.getSize()
								.endsWith("m")
						|| TimeData.getInstance().gameinfo.getSize()
								.endsWith("兆")
						|| TimeData.getInstance().gameinfo.getSize()
								.endsWith("MB")
						|| TimeData.getInstance().gameinfo.getSize()
								.endsWith("mb")) {
					holder.gamesize.setText("大小：" + task.getSize());
				} else {
					holder.gamesize.setText("大小：" + task.getSize() + "M");
				}

				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("最新版本:");
				// Adds a V prefix unless the version already starts with v or V, so 1.2 shows as
				// V1.2 and v1.2 stays v1.2.
				if (!task.getVersioncode().startsWith("v")
						&& !task.getVersioncode().startsWith("V")) {
					stringBuilder.append("V");
				}
				stringBuilder.append(task.getVersioncode());
				holder.banben.setText(stringBuilder.toString());

				holder.kouhao.setText(task.getContent());
				// Icon sources are tried in order: the bitmap already on the task, then a file
				// read with Tools.ReadBitmap, then a remote load. A bitmap read from file is
				// stored on the task and on the kaifulist entry at the same position, when that
				// list is long enough.
				if (task.getGameicon() != null) {
					holder.gameicon.setBackgroundDrawable(new BitmapDrawable(
							task.getGameicon()));
				} else {
					String imagename = Tools.getImageName(task.getPicurl());
					Bitmap tembitmap = Tools.ReadBitmap(imagename);
					if (tembitmap != null) {
						task.setGameicon(tembitmap);
						if (TimeData.getInstance().kaifulist.size() > position) {
							TimeData.getInstance().kaifulist.get(position)
									.setGameicon(tembitmap);
						}
						holder.gameicon
								.setBackgroundDrawable(new BitmapDrawable(
										tembitmap));
					} else {
						getBitmap(task.getPicurl(), holder.gameicon);
					}
				}

				// DownClick reads the url from the default tag and the package name from the
				// packname-keyed tag, so both must be set before the listeners are attached.
				holder.caozuo.setTag(task.getUrl());
				holder.caozuo.setTag(R.id.packname,task.getPackname());
				// 默认不显示进度条
				holder.bar.setVisibility(View.GONE);
				holder.bar.setTag(task.getUrl());
				switch (viewid) {
				case 0:
					// A running downloader shows 正在下载 and its haveprocess. Otherwise the row shows
					// 继续下载 with complete × 100 / fileSize, so 3,000,000 of 12,000,000 gives 25. A
					// fileSize of 0 skips the division and leaves the bar as it was.
					if (!isfirst) {
						System.out.println("nofirst!");
						if (downloader != null) {
							System.out.println("nonull");
							if (downloader.isdownloading()) {
								holder.caozuo.setText("正在下载");
								holder.downicon
										.setBackgroundResource(R.drawable.ic_down_pressed);
								holder.bar
										.setVisibility(View.VISIBLE);
								LoadInfo load = downloader
										.getDownloaderInfors();
								if (load != null) {
									holder.bar
											.setProgress(downloader.haveprocess);
								}
							} else {
								holder.caozuo.setText("继续下载");
								holder.downicon
										.setBackgroundResource(R.drawable.ic_send_pressed);
								holder.bar
										.setVisibility(View.VISIBLE);
								if (loadinfo != null) {
									if (loadinfo.getFileSize() != 0) {

										holder.bar
												.setProgress(loadinfo
														.getComplete()
														* 100
														/ loadinfo
																.getFileSize());

									}
								}
							}
						} else {
							holder.caozuo.setText("继续下载");
							holder.downicon
									.setBackgroundResource(R.drawable.ic_send_pressed);
							holder.bar
									.setVisibility(View.VISIBLE);
							if (loadinfo != null) {
								if (loadinfo.getFileSize() != 0) {

									holder.bar.setProgress(loadinfo
											.getComplete()
											* 100
											/ loadinfo.getFileSize());

								}
							}

						}
					} else {
						if (downloader != null) {
							System.out.println("nonull");
							if (downloader.isdownloading()) {
								holder.caozuo.setText("正在下载");
								holder.downicon
										.setBackgroundResource(R.drawable.ic_down_pressed);
								holder.bar
										.setVisibility(View.VISIBLE);
								LoadInfo load = downloader
										.getDownloaderInfors();
								if (load != null) {
									holder.bar
											.setProgress(downloader.haveprocess);
								}
							} else {
								holder.caozuo.setText("继续下载");
								holder.downicon
										.setBackgroundResource(R.drawable.ic_send_pressed);
								holder.bar
										.setVisibility(View.VISIBLE);
								if (loadinfo != null) {

									holder.bar
											.setProgress(downloader.haveprocess);

								}
							}
						} else {
							// 显示安装或者更新
							if (Tools.ReadApk(Tools.getImageName(task.getUrl())) != null) {
								holder.caozuo.setText("请安装");
								holder.downicon
										.setBackgroundResource(R.drawable.chk_install);
							} else {
								holder.caozuo.setText("请更新");
								holder.downicon
										.setBackgroundResource(R.drawable.ic_update_pressed);
							}

						}
					}
					break;
				// Every row in the installed list offers uninstall.
				case 1:
					holder.caozuo.setText("卸载");
					holder.downicon
							.setBackgroundResource(R.drawable.ic_cancel_pressed);
					break;
				// Works like the update list, except that when there is no APK file the row offers
				// a fresh download (下载) instead of an update.
				case 2:

					if (!isfirst) {
						if (downloader != null) {
							if (downloader.isdownloading()) {
								holder.caozuo.setText("正在下载");
								holder.downicon
										.setBackgroundResource(R.drawable.ic_down_pressed);
								holder.bar
										.setVisibility(View.VISIBLE);
								LoadInfo load = downloader
										.getDownloaderInfors();
								if (load != null) {
									holder.bar
											.setProgress(downloader.haveprocess);
								}
							} else {
								holder.caozuo.setText("继续下载");
								holder.downicon
										.setBackgroundResource(R.drawable.ic_send_pressed);
								holder.bar
										.setVisibility(View.VISIBLE);
								if (loadinfo != null) {
									if (loadinfo.getFileSize() != 0) {

										holder.bar
												.setProgress(loadinfo
														.getComplete()
														* 100
														/ loadinfo
																.getFileSize());

									}
								}
							}
						} else {
							holder.caozuo.setText("继续下载");
							holder.downicon
									.setBackgroundResource(R.drawable.ic_send_pressed);
							holder.bar
									.setVisibility(View.VISIBLE);
							if (loadinfo != null) {
								if (loadinfo.getFileSize() != 0) {

									holder.bar.setProgress(loadinfo
											.getComplete()
											* 100
											/ loadinfo.getFileSize());

								}
							}

						}
					} else {
						// 显示安装或者下载
						if (Tools.ReadApk(Tools.getImageName(task.getUrl())) != null) {
							holder.caozuo.setText("请安装");
							holder.downicon
									.setBackgroundResource(R.drawable.chk_install);
						} else {
							holder.caozuo.setText("下载");
							holder.downicon
									.setBackgroundResource(R.drawable.ic_down_pressed);
						}
					}

					break;
				}

				// Both listeners are built on caozuo, so a click on either one acts on the label
				// text at the moment of the click.
				holder.caozuo.setOnClickListener(new DownClick(holder.caozuo));
				holder.downicon.setOnClickListener(new DownClick(holder.caozuo));

			}
			return itemView;
		}
	}

	/**
	 * Dispatches on the label text, which works as a small state machine. 下载, 请更新 and 继续下载 start a
	 * download, which sets 正在下载. A click on that pauses it and sets 继续下载. Completion sets 请安装,
	 * which launches the installer. 卸载 removes the package. Any other text does nothing.
	 */
	public class DownClick implements View.OnClickListener {
		TextView view;

		public DownClick(TextView v) {
			this.view = v;
		}

		@Override
		public void onClick(View v) {
			String str = view.getText().toString();
			String url = view.getTag().toString();
			if ("下载".equalsIgnoreCase(str)
					|| "请更新".equalsIgnoreCase(str) || "继续下载".equalsIgnoreCase(str)) {
				startDownload(v);
			} else if ("正在下载".equalsIgnoreCase(str)) {
				pauseDownload(v);
			} else if ("请安装".equalsIgnoreCase(str)) {

				installNewApk(SD_DIR, Tools.getImageName(url));
				// startActivity returns at once, so this refresh runs before the installer has
				// finished; onResume refreshes the list again on return.
				updataList();

			}else if("卸载".equalsIgnoreCase(str)){
				System.out.println("packname:"+view.getTag(R.id.packname).toString());
				Tools.uninstallAPK(con, view.getTag(R.id.packname).toString());
				updataList();
			}

		}
	}

	// 获取网络图片
	public static void getBitmap(String picurl, ImageView imageView) {
		// A relative picurl gets TimeData's server prefix, so /img/a.png becomes the server
		// followed by /img/a.png. The full url is stored as the view's tag before the view is
		// handed to AsynImageLoader.
		if (!picurl.startsWith("http")) {
			StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl = stringb.toString();
		}
		imageView.setTag(picurl);
		AsynImageLoader mImageAsynLoader = new AsynImageLoader(handler);
		mImageAsynLoader.loadBitmap(imageView, defaulIcon);
	}

	/**
	 * islogin works as an in-flight flag. It is set once the request is sent and cleared by
	 * handler case 1 or 2, and load-more calls made while it is set are ignored. Without a network
	 * only a toast is shown.
	 */
	private void updateMGame(int size) {
		if (Tools.isNetWork(con)) {
			if (!TimeData.getInstance().islogin) {
				TimeData.getInstance().androidclient.UpdateMGame(size);
				TimeData.getInstance().islogin = true;
			}

		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * v's grandparent must be the row's TableLayout, where the caozuo label holds the url. The
	 * thread count travels as a String because DownloadTask takes String parameters.
	 */
	public void startDownload(View v) {
		TableLayout parent = (TableLayout) v.getParent().getParent();
		TextView caozuo = (TextView) parent.findViewById(R.id.caozuo);
		String url = caozuo.getTag().toString();
		String resouceName = Tools.getImageName(url);
		String localfile = SD_DIR + resouceName;
		DownloadTask downloadTask = new DownloadTask(v);
		downloadTask.execute(url, localfile,
				String.valueOf(TimeData.getInstance().threadnum));

	}

	/**
	 * Maps each url to the bar shown for it by showProgress; handler cases 3 and 5 remove the
	 * entry when the download completes.
	 */
	private Map<String, ProgressBar> ProgressBars = new HashMap<String, ProgressBar>();

	/**
	 * Climbs three parents to the row's RelativeLayout, one level above the TableLayout that
	 * startDownload and pauseDownload use.
	 */
	private void showProgress(String url, View v) {
		RelativeLayout layout = (RelativeLayout) v.getParent().getParent()
				.getParent();
		ProgressBar bar = (ProgressBar) layout
				.findViewById(R.id.proo);
		bar.setVisibility(View.VISIBLE);
		ProgressBars.put(url, bar);
	}

	/**
	 * Pauses the shared Downloader for the row's url and sets the label to 继续下载, so the next click
	 * goes to startDownload and resumes it.
	 */
	public void pauseDownload(View v) {
		TableLayout parent = (TableLayout) v.getParent().getParent();
		TextView caozuo = (TextView) parent.findViewById(R.id.caozuo);
		String url = caozuo.getTag().toString();
		TimeData.getInstance().downloaders.get(url).pause();

		ImageView downicon = (ImageView) parent.findViewById(R.id.down);
		caozuo.setText("继续下载");
		downicon.setBackgroundResource(R.drawable.ic_send_pressed);
	}

	/**
	 * onPreExecute runs on the UI thread and doInBackground on a background thread. Progress does
	 * not use publishProgress: the Downloader reports through the handler it is given, and the
	 * task always returns null.
	 */
	class DownloadTask extends AsyncTask<String, Integer, LoadInfo> {

		Downloader downloader = null;
		View v = null;
		String urlstr = null;

		public DownloadTask(View v) {
			this.v = v;
		}

		@Override
		protected void onPreExecute() {
			TableLayout parent = (TableLayout) v.getParent().getParent();
			TextView caozuo = (TextView) parent.findViewById(R.id.caozuo);
			ImageView downicon = (ImageView) parent.findViewById(R.id.down);
			caozuo.setText("正在下载");
			downicon.setBackgroundResource(R.drawable.ic_down_pressed);
			// doInBackground has not run yet: the url is the row's, as startDownload read it.
			urlstr = caozuo.getTag().toString();
			showProgress(urlstr, v);
		}

		@Override
		protected LoadInfo doInBackground(String... params) {
			// 此方法表示在执行后台任务  
			urlstr = params[0];
			String localfile = params[1];
			int threadcount = Integer.parseInt(params[2]);
			// A Downloader already in the shared map is reused, so a paused one resumes with its
			// state. A new one is added before download starts so that pauseDownload can find it.
			// A Downloader that is already downloading is left alone.
			downloader = TimeData.getInstance().downloaders.get(urlstr);
			if (downloader == null) {
				downloader = new Downloader(urlstr, localfile, threadcount, con,
						handler);
				TimeData.getInstance().downloaders.put(urlstr, downloader);
			}
			if (!downloader.isdownloading()) {
				downloader.download();
			}

			return null;
		}

		// 这个函数在doInBackground完成后立即执行
		@Override
		protected void onPostExecute(LoadInfo loadInfo) {
		}
	}

	// 安装应用
	private void installNewApk(String path, String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path, fileName)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * True during the 2000 ms after a first back press; a second press in that time ends the
	 * process.
	 */
	public boolean isexit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = true;
			if (!isexit) {
				isexit = true;
				Toast toast = Toast.makeText(this, "再按一次退出!",
						Toast.LENGTH_SHORT);
				toast.show();
				if (tExit != null) {
					tExit.cancel();
				}
				tExit = new Timer();
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						isexit = false;

					}
				};
				tExit.schedule(task, 2000);
			} else {
				isexit = false;
				System.exit(0);
			}
		}
		return flag;
	}

	/**
	 * Adds up the per-part records that Dao holds for the url: size is the sum of endPos + 1 and
	 * the completed amount is the sum of completed sizes. One record with endPos 999 and 400 done
	 * gives LoadInfo(1000, 400, url). It returns null when isFirst is true.
	 */
	public LoadInfo getDownloaderInfors(String urlstr) {
		List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
		if (!isFirst(urlstr)) {
			infos = Dao.getInstance(con).getInfos(urlstr);
			Log.v("TAG", "not isFirst size=" + infos.size());
			int size = 0;
			int compeleteSize = 0;
			for (DownloadInfo info : infos) {
				compeleteSize += info.getCompeleteSize();
				size += info.getEndPos() + 1;
			}
			return new LoadInfo(size, compeleteSize, urlstr);
		} else {
			Log.v("TAG", "isFirst");
			return null;
		}
	}

	/**
	 * Returns Dao's isHasInfors answer for the url unchanged; getView and getDownloaderInfors both
	 * branch on it.
	 */
	private boolean isFirst(String urlstr) {
		return Dao.getInstance(con).isHasInfors(urlstr);
	}

	/**
	 * Reloads the installed-app list, requests the game data again and notifies the adapter of the
	 * current view; an adapter not yet built is skipped.
	 */
	public void updataList() {
		Tools.getHasApp(con);
		initList();
		switch (viewid) {
		case 0:
			if (mgameAdapter1 != null) {
				mgameAdapter1.notifyDataSetChanged();
			}

			break;
		case 1:
			if (mgameAdapter2 != null) {
				mgameAdapter2.notifyDataSetChanged();
			}
			break;
		case 2:
			if (mgameAdapter3 != null) {
				mgameAdapter3.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Tab titles with their ids; their order sets both the radio index and the ViewPager page
	 * index.
	 */
	private List<Map<String, Object>> titleList = new ArrayList<Map<String, Object>>();

	/**
	 * Appends to titleList on every call, so it must run once only, as it does from init.
	 */
	private void getTitleInfo() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", 0);
		map.put("title", "下载任务");
		titleList.add(map);
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("id", 1);
		map1.put("title", "每周任务");
		titleList.add(map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("id", 2);
		map2.put("title", "任务记录");
		titleList.add(map2);
	}

	/**
	 * The radio group is built in code and added to the lay container. The padding is worked out
	 * once, from the first title, and used for every tab: (screenW / 3 − text width) / 2. For
	 * example, a screenW of 660 px and a title 120 px wide give 50 px on each side.
	 */
	private void initGroup() {
		titleLayout = (LinearLayout) findViewById(R.id.title_lay);
		layout = (LinearLayout) findViewById(R.id.lay);
		mImageView = (ImageView) findViewById(R.id.img1);
		mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
		mViewPager = (ViewPager) findViewById(R.id.qh_pager);
		myRadioGroup = new RadioGroup(this);
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		myRadioGroup.setLayoutParams(llp);
		myRadioGroup.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(myRadioGroup);
		int tempadding = 0;
		for (int i = 0; i < titleList.size(); i++) {
			Map<String, Object> map = titleList.get(i);
			RadioButton radio = new RadioButton(this);

			radio.setButtonDrawable(android.R.color.transparent);

			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT, 17.0f);
			l.weight = 1.0f;
			radio.setLayoutParams(l);
			radio.setGravity(Gravity.CENTER);
			radio.setId(radioBaseId + i);
			radio.setText(map.get("title") + "");
			radio.setTextColor(this.con.getResources().getColorStateList(
					R.drawable.color_selected));

			radio.setTag(map);
			radio.setTextSize(17);
			if (tempadding == 0) {

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int itemWidth2 = (int) radio.getPaint().measureText(
						map.get("title") + "");

				int screenW = dm.widthPixels - Tools.getPx(30);
				tempadding = (screenW / 3 - itemWidth2) / 2;

			}
			radio.setPadding(tempadding, 5, tempadding, 2);

			// The first radio is checked before the group listener is set, so startup runs no
			// slide. The indicator takes that radio's text width plus padding, and getLeft is
			// still 0 because nothing has been laid out yet.
			if (i == 0) {
				radio.setChecked(true);
				int itemWidth = (int) radio.getPaint().measureText(
						map.get("title") + "");
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						itemWidth + radio.getPaddingLeft()
								+ radio.getPaddingRight(), -1);
				System.out.println("left:" + radio.getLeft());
				lp.setMargins(radio.getLeft(), 0, 0, 0);
				mImageView.setLayoutParams(lp);
			}
			myRadioGroup.addView(radio);
		}
		myRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// Slides the indicator from the previous left edge to the new radio over
						// 300 ms and keeps it there with fillAfter. It then selects page id −
						// radioBaseId, scrolls the strip so the radio sits rdo2 from the left, and
						// resizes the indicator to the radio's width.
						int radioButtonId = group.getCheckedRadioButtonId();
						RadioButton rb = (RadioButton) MGameActivity.this
								.findViewById(radioButtonId);

						AnimationSet animationSet = new AnimationSet(true);
						TranslateAnimation translateAnimation = new TranslateAnimation(
								mCurrentCheckedRadioLeft, rb.getLeft(), 0, 0);
						animationSet.addAnimation(translateAnimation);
						animationSet.setFillBefore(true);
						animationSet.setFillAfter(true);
						animationSet.setDuration(300);
						mImageView.startAnimation(animationSet);
						mViewPager.setCurrentItem(radioButtonId - radioBaseId);
						mCurrentCheckedRadioLeft = rb.getLeft();
						mHorizontalScrollView.smoothScrollTo(
								(int) mCurrentCheckedRadioLeft
										- (int) getResources().getDimension(
												R.dimen.rdo2), 0);
						mImageView.setLayoutParams(new LinearLayout.LayoutParams(
								rb.getRight() - rb.getLeft(), -1));

					}
				});
	}

	/**
	 * Starts the embedded activity under the given id and uses its window's decor view as the
	 * page.
	 */
	private View getView(String id, Intent intent) {
		return manager.startActivity(id, intent).getDecorView();
	}

	/**
	 * Pages are added in the same order as titleList, ids 0 to 2, and each intent carries that id
	 * as an extra.
	 */
	private void iniVariable() {
		mViews = new ArrayList<View>();
		Intent intent0 = new Intent(this, TaskList.class).putExtra("id", 0);
		mViews.add(getView("View0", intent0));
		Intent intent1 = new Intent(this, WeekTaskList.class).putExtra("id", 1);
		mViews.add(getView("View1", intent1));
		Intent intent2 = new Intent(this, TaskLogList.class).putExtra("id", 2);
		mViews.add(getView("View2", intent2));

		mViewPager.setAdapter(new MyPagerAdapter());
	}

	private void iniListener() {
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
	}

	/**
	 * Pages live in mViews and are only added to or removed from the pager on demand.
	 * isViewFromObject compares by identity because instantiateItem returns the view itself.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		public int getCount() {
			return mViews.size();
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));
			return mViews.get(position);
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}

		public void finishUpdate(View arg0) {
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}
	}

	private class MyPagerOnPageChangeListener implements
			ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Clicking the radio at radioBaseId + page checks it and runs the group listener, which
		 * moves the indicator and sets the same page on the pager again.
		 */
		public void onPageSelected(int arg0) {
			RadioButton radioButton = (RadioButton) findViewById(radioBaseId + arg0);
			radioButton.performClick();
		}

	}

	/**
	 * Holds the row's views, found once when the row is inflated and read back from the row's tag
	 * when it is recycled.
	 */
	private class ViewHolder {

		ImageView gameicon;
		TextView gamename;
		TextView gamesize;
		TextView banben;
		TextView kouhao;
		ImageButton downicon;
		TextView caozuo;
		TextView jindu;
		ProgressBar bar;

	}
}
