/*
 * Shows one game's details and its list of server openings, and lets the user set or cancel a
 * reminder alarm for each future opening. onCreate asks TimeData's shared client for the game by
 * name and shows a loading dialog. The static handler then takes message 1 to build the header and
 * list from TimeData.gameinfo and TimeData.gamedes, message 2 to render the game's HTML
 * description, and message 3 after a load-more request. Reminders live in three places that must
 * stay in step: the DBHelper table, TimeData.mylovelist and an AlarmManager alarm keyed by the
 * entry's id. Message 1 must come before message 3 or any load-more, because InitGameInfo creates
 * the list view and adapter those steps use.
 */
package com.quaberio.alarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.download.downService;
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;
import com.quaberio.view.CustomProgressDialog;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements XListView's pull callbacks; only load-more does work, since InitGameInfo switches
 * pull-refresh off.
 */
public class KaiFuInfoActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private GameDesAdapter gamedesAdapter;
	public Context con;
	private XListView listView2;
	/**
	 * Public and static so code outside this instance can post to it; each onCreate replaces it,
	 * so messages reach the newest instance.
	 */
	public static Handler handler;
	public DBHelper mylovedb;
	CustomProgressDialog xmwdialog;
	/**
	 * Fetched on first use by addKfNotice or delKfNotice and then reused.
	 */
	AlarmManager alarm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kfdes);

		con = KaiFuInfoActivity.this;

		if (mylovedb == null) {
			mylovedb = new DBHelper(this);
		}
		// Opened here, before any row's reminder button can insert or delete a row.
		mylovedb.establishDb();

		// Assigned before the request below so the reply has a handler to reach.
		handler = createHandler();

		// Dismissed and cleared only by message 1, so it stays up until the game data has been
		// delivered.
		xmwdialog = CustomProgressDialog.createDialog(con);
		xmwdialog.setMessage("数据加载中...");
		xmwdialog.show();

		String name = getIntent().getStringExtra("name");
		TimeData.getInstance().androidclient.getGameDes(name);
	}

	@Override
	protected void onDestroy() { // 此方法在销毁Activity时调用

		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() { // 此方法在Activity获得焦点时调用
		super.onResume();

		// Resets the shared paging counter each time this screen comes to the front.
		TimeData.getInstance().pageindex = 1;
	}

	public void InitGameInfo() {
		System.out.println(".kaifuinfo");
		// Stamps the game name onto every entry, because getView and the reminder listener match
		// entries against mylovelist by game name plus server name.
		for (GameDes gd : TimeData.getInstance().gamedes) {
			gd.setGamename(TimeData.getInstance().gameinfo.getGamename());
		}
		ImageView imageview = (ImageView) findViewById(R.id.gamedesiamge);
		imageview.setBackgroundDrawable(new BitmapDrawable(Tools
				.toRoundCorner(TimeData.getInstance().gameinfo
						.getGameicon(), 10)));
		TextView gamename = (TextView) findViewById(R.id.gamedes_name);
		gamename.setText(TimeData.getInstance().gameinfo.getGamename());

		TextView gameleixing = (TextView) findViewById(R.id.gamedes_leixing);
		gameleixing.setText("类型："
				+ TimeData.getInstance().gameinfo
						.getGamebigtype());

		TextView gameticai = (TextView) findViewById(R.id.gamedes_ticai);
		gameticai.setText("题材："
				+ TimeData.getInstance().gameinfo.getTheme());

		TextView gamekaifa = (TextView) findViewById(R.id.gamedes_kaifa);
		// Appends "M" only when no unit is present: a size of "120" shows as "大小：120M", while
		// "120MB" or "120兆" is shown unchanged.
		if (TimeData.getInstance().gameinfo.getSize()
				.endsWith("M")
				|| TimeData.getInstance().gameinfo
						.getSize().endsWith("m")
				|| TimeData.getInstance().gameinfo
						.getSize().endsWith("兆")
				|| TimeData.getInstance().gameinfo
						.getSize().endsWith("MB")
				|| TimeData.getInstance().gameinfo
						.getSize().endsWith("mb")) {
			gamekaifa.setText("大小："
					+ TimeData.getInstance().gameinfo
							.getSize());
		} else {
			gamekaifa.setText("大小："
					+ TimeData.getInstance().gameinfo
							.getSize() + "M");
		}

		TextView gamehuamian = (TextView) findViewById(R.id.gamedes_huamian);
		gamehuamian.setText("画面："
				+ TimeData.getInstance().gameinfo
						.getPicture());

		RatingBar xingji = (RatingBar) findViewById(R.id.app_ratingbar);
		// An empty string leaves the bar at its layout default; a null or non-numeric value throws
		// inside the try and falls back to 3.5, while " 4.5" is trimmed and shown as 4.5.
		try {
			if (!"".equalsIgnoreCase(TimeData.getInstance().gameinfo
					.getXingji())) {
				System.out.println("星级："
						+ TimeData.getInstance().gameinfo
								.getXingji());
				xingji.setRating(Float
						.parseFloat(TimeData.getInstance().gameinfo
								.getXingji().trim()));
			}
		} catch (Exception e) {
			xingji.setRating(3.5f);
		}

		ImageButton downbtn = (ImageButton) findViewById(R.id.xiazai);
		// Only forwards message 2 to KaiFuMainActivity's handler, and does nothing when that
		// handler is null.
		downbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (KaiFuMainActivity.handler != null) {
					KaiFuMainActivity.handler.sendEmptyMessage(2);
				}
			}
		});

		listView2 = (XListView) findViewById(android.R.id.list);
		// The adapter is given the list object TimeData.gamedes holds now, so later rows appear
		// only if they are added to that same list.
		gamedesAdapter = new GameDesAdapter(con, R.layout.show_gamedes,
				TimeData.getInstance().gamedes);

		// Load-more stays available only while the game data does not report isIsover.
		if (!TimeData.getInstance().gameinfo.isIsover()) {
			listView2.setPullLoadEnable(true);
		} else {
			listView2.setPullLoadEnable(false);
		}
		// 刷新
		listView2.setPullRefreshEnable(false);
		listView2.setXListViewListener(this);

		listView2.setAdapter(gamedesAdapter);
	}

	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					System.out.println("gamedes!!!:");
					InitGameInfo();
					if (xmwdialog != null) {
						xmwdialog.dismiss();
						xmwdialog = null;
					}
					break;
				case 2:
					// Skipped when no HTML was delivered or the layout has no WebView with this
					// id.
					if (TimeData.getInstance().gameinfo
							.getGamecontext() != null) {
						WebView gamecontext = (WebView) findViewById(R.id.gamedes_context);
						if (gamecontext != null) {
							gamecontext.setBackgroundColor(Color.TRANSPARENT);
							gamecontext.getSettings()
									.setJavaScriptEnabled(true);
							gamecontext.getSettings().setSupportZoom(true);
							gamecontext.getSettings().setTextSize(
									WebSettings.TextSize.NORMAL);
							gamecontext
									.getSettings()
									.setLayoutAlgorithm(
											WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							BrowserSettings.getInstance().addObserver(
									gamecontext.getSettings());
							BrowserSettings.getInstance().update();
							// Loads the HTML after Tools.changeImageSrc rewrites it, with no base
							// URL, so relative links have nothing to resolve against.
							gamecontext.loadDataWithBaseURL(
									null,
									Tools.changeImageSrc(TimeData
											.getInstance().gameinfo
											.getGamecontext()),
									"text/html", "utf-8", null);
							gamecontext.invalidate();
						}
					}
					break;
				case 3:
					// Re-evaluates paging after a load-more reply, then stopLoadMore ends the
					// footer's loading state.
					if (TimeData.getInstance().gameinfo
							.isIsover()) {
						listView2.setPullLoadEnable(false);
					} else {
						listView2.setPullLoadEnable(true);
					}
					gamedesAdapter.notifyDataSetChanged();
					listView2.stopLoadMore();
					break;
				default:
					break;
				}
			}
		};

		return handler;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {

		// The offset is the number of rows already held, so with 20 entries the next request
		// starts at 20.
		updateGameDes(
				TimeData.getInstance().gameinfo
						.getGamename(),
				TimeData.getInstance().gamedes.size());
	}

	private void updateGameDes(String name, int offset) {
		// Without a network it only shows a toast; stopping load-more there keeps the footer from
		// staying in its loading state. islogin is set only after a request has been sent.
		if (Tools.isNetWork(con)) {
			TimeData.getInstance().androidclient.updataGameDes(name, offset);
			TimeData.getInstance().islogin = true;
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!",
					Toast.LENGTH_SHORT);
			toast.show();
			if (listView2 != null) {
				listView2.stopLoadMore();
			}
		}
	}

	/**
	 * The PendingIntent's request code is the id cast to int, and target is an absolute wall-clock
	 * time in milliseconds; RTC_WAKEUP wakes the device when it passes. Setting again with the
	 * same request code and an equal intent replaces the earlier alarm rather than adding another.
	 */
	public void addKfNotice(String title, long id, long target) {
		Intent intent = new Intent(this, AlarmReceiver.class);// 创建Intent对象
		Bundle bundle = new Bundle();
		bundle.putString("title", title);// 存入数据
		bundle.putInt("flag", AlarmReceiver.TimerID);
		bundle.putLong("id", id);
		bundle.putInt("type", 0);
		intent.putExtras(bundle);
		PendingIntent sender = PendingIntent.getBroadcast(this, (int) id,
				intent, 0);

		if (alarm == null) {
			alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		}

		alarm.set(AlarmManager.RTC_WAKEUP, target, sender);
		System.out.println("alarm set!");
		MobclickAgent.onEvent(this, "set youxi naozhong", "pass", 1);// 统计事件：预约游戏个数
	}

	/**
	 * Cancels the alarm addKfNotice set for the same id: PendingIntent matching compares the
	 * request code and the intent's component, not its extras, so the missing "type" extra and a
	 * different title do not prevent the match.
	 */
	public void delKfNotice(String title, long id, long target) {
		Intent intent = new Intent(this, AlarmReceiver.class);// 创建Intent对象
		Bundle bundle = new Bundle();
		bundle.putString("title", title);// 存入数据
		bundle.putInt("flag", AlarmReceiver.TimerID);
		bundle.putLong("id", id);
		intent.putExtras(bundle);
		PendingIntent sender = PendingIntent.getBroadcast(this, (int) id,
				intent, 0);

		if (alarm == null) {
			alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		}

		alarm.cancel(sender);
	}

	/**
	 * Shows the openings list; getCount, getItem and getView all read items, so after setItems the
	 * list needs notifyDataSetChanged.
	 */
	public class GameDesAdapter extends ArrayAdapter<GameDes> {
		private List<GameDes> items;
		private final Context context;

		public GameDesAdapter(Context context, int textViewResourceId,
				List<GameDes> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<GameDes> getItems() {
			return items;
		}

		public void setItems(List<GameDes> items) {
			this.items = items;
		}

		@Override
		public GameDes getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;

			// Inflates only when the list has no recycled row to reuse; a reused row keeps what it
			// showed before unless a step below overwrites it.
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_gamedes, null);
			}

			GameDes task = items.get(position);

			ImageView icon = (ImageView) itemView
					.findViewById(R.id.kf_gameicon);

			// Every row shows the same image, the game's picture read by its name from local
			// storage; when ReadBitmap returns null the row keeps its old background.
			String imagename = Tools
					.getImageName(TimeData.getInstance().gameinfo
							.getPicurl());
			Bitmap tembitmap = Tools.ReadBitmap(imagename);
			if (tembitmap != null) {
				icon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
			}

			TextView funame = (TextView) itemView
					.findViewById(R.id.gamedes_funame);
			funame.setText(task.getFuname());

			TextView gamedeskftime = (TextView) itemView
					.findViewById(R.id.gamedes_time);

			StringBuilder stringBuilder = new StringBuilder();
			// Kftime holds seconds; multiplying by 1000L in long arithmetic gives the milliseconds
			// Date expects.
			Date date = new Date(task.getKftime() * 1000L);
			String zhou = Tools.DateToWeek(date);
			Date today = new Date();
			Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
			// The today and tomorrow checks use the device's time zone. "明日" is the day after
			// today, in the next month or year at a month's end.
			if (date.getYear() == today.getYear()
					&& date.getMonth() == today.getMonth()
					&& date.getDate() == today.getDate()) {
				// Only the printed clock and date use GMT+8, while the today and tomorrow tests
				// above use the device zone; the text reads "今日" plus HH:mm plus the week string
				// from Tools.DateToWeek.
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

			gamedeskftime.setText(stringBuilder.toString());

			ImageButton setnotice = (ImageButton) itemView
					.findViewById(R.id.setnotice);

			System.out.println(TimeData.getInstance().mylovelist.size());
			// Love state is recomputed on each draw: reset, then set from the first mylovelist
			// entry whose game and server names match ignoring case; a match also sets type 1.
			task.setIslove(false);
			if (TimeData.getInstance().mylovelist.size() > 0) {
				for (GameDes gd : TimeData.getInstance().mylovelist) {
					if (gd.getGamename() != null && gd.getFuname() != null
							&& gd.getGamename().equalsIgnoreCase(
									task.getGamename())
							&& gd.getFuname().equalsIgnoreCase(
									task.getFuname())) {
						task.setType(1);
						task.setIslove(true);
						System.out.println("islove");
						break;
					}
				}
			}

			// The button image shows whether a reminder exists: dn_btn to set one, quxiao_dn to
			// cancel it.
			if (!task.isIslove()) {
				setnotice.setImageResource(R.drawable.dn_btn);
			} else {
				setnotice.setImageResource(R.drawable.quxiao_dn);
			}

			// Once the opening time is past the button is hidden; otherwise a fresh listener bound
			// to this position and entry replaces the one a reused row had.
			if (task.getKftime() * 1000 <= today.getTime()) {
				setnotice.setVisibility(View.GONE);
			} else {
				setnotice.setVisibility(View.VISIBLE);
				setnotice.setOnClickListener(new gameDesListener(position,
						task));
			}

			return itemView;
		}

	}

	/**
	 * Toggles the reminder for one entry: setting updates the button, database, mylovelist and
	 * alarm, while cancelling asks for confirmation first.
	 */
	public class gameDesListener implements View.OnClickListener {
		private int index;
		private GameDes gamedes;
		KaiFuInfoActivity kfactivity;

		public gameDesListener(int pos, GameDes gd) {
			index = pos;
			gamedes = gd;
		}

		@Override
		public void onClick(final View v) {
			if (!gamedes.isIslove()) { // 设置提醒
				if (Tools.isNetWork(con)) {
					TimeData.getInstance().androidclient
							.addPrepareNum(gamedes.getGamename());
				}
				Date today = new Date();
				// The alarm is scheduled befortime minutes early: with befortime 10 it fires
				// 600000 ms before kftime*1000. A past opening gets no reminder, but MyLoveList is
				// still told to refresh.
				if (gamedes.getKftime() * 1000 > today.getTime()) {
					System.out.println("set notice");
					ImageView imageview = (ImageView) v;
					imageview.setImageResource(R.drawable.quxiao_dn);

					// Marks both the entry in TimeData.gamedes at this index and the entry the row
					// was drawn from.
					TimeData.getInstance().gamedes.get(index).setIslove(true);
					gamedes.setIslove(true);

					mylovedb.insertMylove(gamedes);
					TimeData.getInstance().mylovelist.add(gamedes);

					addKfNotice(gamedes.getGamename() + gamedes.getFuname(),
							gamedes.getId(), gamedes.getKftime() * 1000
									- TimeData.getInstance().befortime * 60
									* 1000);
				}

				if (MyLoveList.handler != null) {
					MyLoveList.handler.sendEmptyMessage(1);
				}
			} else { // 取消提醒
				Dialog dialog = null;
				if (dialog == null) {

					AlertDialog.Builder builder = new AlertDialog.Builder(con);
					builder.setMessage("确认取消定闹吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									ImageView imageview = (ImageView) v;
									imageview.setImageResource(R.drawable.dn_btn);

									// Removes only the first entry matching by game and server
									// name; break is required because remove shifts later indexes.
									for (int i = 0; i < TimeData.getInstance().mylovelist
											.size(); i++) {
										GameDes gd = TimeData
												.getInstance().mylovelist
												.get(i);

										if (gd.getGamename() != null
												&& gd.getFuname() != null
												&& gd.getGamename()
														.equalsIgnoreCase(
																gamedes.getGamename())
												&& gd.getFuname()
														.equalsIgnoreCase(
																gamedes.getFuname())) {
											// Passes the stored entry's id, which is the request
											// code the alarm was set with.
											delKfNotice(gd.getGamename(),
													gd.getId(), 0);

											mylovedb.deleteMylove(gd.getId());

											gd.setIslove(false);
											gamedes.setIslove(false);
											TimeData.getInstance().mylovelist
													.remove(i);

											break;
										}
									}
									if (MyLoveList.handler != null) {
										MyLoveList.handler.sendEmptyMessage(1);
									}
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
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
	}

	/**
	 * Handles a download click: it records the event source (type 0 for the opening details page,
	 * 1 for the followed list), then either opens the URL for viewing or starts downService, and
	 * shows the "开始下载" toast on every click.
	 */
	public class registListener implements View.OnClickListener {
		YouXikfActivity kfactivity;
		private String url;
		int type;

		public registListener(String url, int type) {
			this.url = url;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			if (Tools.isNetWork(con)) {
				if (TimeData.getInstance().androidclient != null
						&& TimeData.getInstance().gameinfo != null) {
					TimeData.getInstance().androidclient
							.addPrepareNum(TimeData.getInstance().gameinfo
									.getGamename());
				}

				// The analytics event is recorded only when a network is available.
				if (type == 0) {
					Tools.MyDownEvent(con,
							TimeData.getInstance().gameinfo.getGamename(),
							"开服详情页面");
				} else if (type == 1) {
					Tools.MyDownEvent(con,
							TimeData.getInstance().gameinfo.getGamename(),
							"我的关注页面");
				}
			}

			// When isnotice is false it targets the stock browser activity first; if starting it
			// throws, for example because that class is absent on the device, it retries with an
			// implicit VIEW intent.
			if (!TimeData.getInstance().isnotice) {

				try {
					Intent intent = new Intent();

					intent.setAction(Intent.ACTION_VIEW);

					Uri content_url = Uri.parse(url);

					intent.setData(content_url);

					intent.setClassName("com.android.browser",
							"com.android.browser.BrowserActivity");

					startActivity(intent);
				} catch (Exception e) {

					Intent intent = new Intent();

					intent.setAction(Intent.ACTION_VIEW);

					Uri content_url = Uri.parse(url);

					intent.setData(content_url);

					startActivity(intent);
				}
			}else
			{
				
					GameManagement gm = new GameManagement();
					gm.setTitle(TimeData.getInstance().gameinfo
							.getGamename());
					gm.setPicurl(TimeData.getInstance().gameinfo
							.getPicurl());
					gm.setUrl(url);
					// The counter is bumped before use so each started download gets its own id,
					// passed as titleId.
					TimeData.getInstance().downid++;
					gm.setId(TimeData.getInstance().downid);

					Intent updateIntent = new Intent(KaiFuInfoActivity.this,
							downService.class);
					updateIntent.putExtra("titleId",
							TimeData.getInstance().downid);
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
