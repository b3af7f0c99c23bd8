/*
 * Shows a pageable list of other entries that share a game name with the entry that opened the
 * screen, and lets a tap on an open entry start SameQHInfoActivity for it. onCreate reads the
 * name, title, download URL and the qhid to leave out, then posts message 2 to the static handler,
 * which asks TimeData's client for rows from offset 0; onLoadMore asks again from the running
 * offset. Message 1 on that handler merges TimeData's samelist into tasks, the list that
 * MessageAdapter renders, and refreshes the view. Other methods set and cancel AlarmManager
 * broadcasts to AlarmReceiver. Two listener classes and a second adapter handle reminder toggling
 * for GameDes rows and download starts through a browser or downService.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.download.downService;
import com.quaberio.dto.KaiFuMessage;
import com.quaberio.dto.QiangHao;
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own XListView listener, so the list's load-more gesture reaches onLoadMore below.
 */
public class SameQHActivity extends Activity implements XListView.IXListViewListener{

	public Context con = null;
	public  DBHelper mylovedb;
	/**
	 * Static so that the static getBitmap can hand it to the image loader as the placeholder; it
	 * is decoded in onCreate before any row can ask for an icon.
	 */
	public static Bitmap defaulIcon;
	/**
	 * Static and shared with getBitmap, which passes it to each AsynImageLoader; each onCreate
	 * replaces it with a new handler bound to the latest instance.
	 */
	public static Handler handler;
	private MessageAdapter gameAdapter;
	private XListView listView;
	public String gamename_str;
	/**
	 * Id of the entry that opened this screen; rows with this id are dropped while merging, so
	 * that entry never shows in its own list.
	 */
	long qhid;
	/**
	 * Backing list shared by reference with gameAdapter; the handler mutates it and then calls
	 * notifyDataSetChanged.
	 */
	private List<KaiFuMessage> tasks = new ArrayList<KaiFuMessage>();
	/**
	 * Start position for the next page request.
	 */
	private int offset = 0;
	/**
	 * True once load more has been requested; it switches message 1 from replace mode to append
	 * mode.
	 */
	private  boolean isupdata = false;
	private String title_str = "";
	/**
	 * Download URL from the launching intent, passed on unchanged to SameQHInfoActivity.
	 */
	String xiazaidis = "";
	private GameDesAdapter gamedesAdapter;
	/**
	 * Fetched lazily by the alarm methods and then reused.
	 */
	AlarmManager alarm = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylay1);
		con = this;
		defaulIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.auto_serial_image_bg);
		// Created before InitView and the first request, so the static handler and the icon are in
		// place before any row can call getBitmap.
		handler = createHandler();
		Intent intent = getIntent();
		gamename_str = intent.getStringExtra("name");
		title_str = intent.getStringExtra("title");
		xiazaidis = intent.getStringExtra("downurl");
		// With no qhid extra this is 0, so only rows whose id is 0 are filtered out.
		qhid = intent.getLongExtra("qhid", 0);
		isupdata = false;
		InitView();
		// Message 2 makes the first page request 50 ms later, from the handler rather than inside
		// onCreate.
		handler.sendEmptyMessageDelayed(2, 50);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Load more is offered only while TimeData.isqhover is false; pull to refresh is always off,
	 * which matches the empty onRefresh.
	 */
	public void InitView()
	{
		gameAdapter = new MessageAdapter(con, R.layout.show_gamemessage, tasks);
		listView = (XListView) findViewById(R.id.freeqhlist);
		if (listView != null) {
			if(TimeData.getInstance().isqhover){
				listView.setPullLoadEnable(false);
			}else{
				listView.setPullLoadEnable(true);
			}
			listView.setPullRefreshEnable(false);
			listView.setAdapter(gameAdapter);
			listView.setXListViewListener(SameQHActivity.this);
		}
	}
	
	/**
	 * The handler is created with no looper argument, so it runs on the thread that calls
	 * onCreate, and every change to tasks happens there.
	 */
	private Handler createHandler() {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Merges samelist into tasks. In append mode only the first incoming row is
				// checked against tasks; if it is already present, or samelist is empty, the whole
				// batch is ignored and offset is left as it was.
				case 1: {
					if (isupdata) {
						// Stops the loading footer before any early exit, so it stops on duplicate
						// and empty pages too.
						listView.stopLoadMore();
						if (TimeData.getInstance().samelist.size() > 0) {
							QiangHao tem = TimeData.getInstance().samelist
									.get(0);
							boolean isnew = true;
							for (KaiFuMessage kf : tasks) {
								if (tem.getId() == kf.getId()) {
									isnew = false;
									System.out.println("temid:"+tem.getId()+" kf:"+kf.getId());
									break;
								}
							}
							// the loaded page is already in the list
							if (!isnew) {
								break;
							}
						} else {
							break;
						}
					} else {
						// On a first load, tasks is cleared so the new page replaces it.
						tasks.removeAll(tasks);
					}
					// Example: a first page of 10 rows gives offset 10, and a load-more page of 10
					// gives 20. A row dropped for matching qhid still counts, so tasks can hold
					// one row fewer than offset.
					offset = (isupdata ? offset : 0) + TimeData.getInstance().samelist.size();
					for (int i = 0; i < TimeData.getInstance().samelist.size(); ++i) {
						if(qhid != TimeData.getInstance().samelist.get(i).getId()){
						tasks.add(TimeData.getInstance().samelist.get(i));
						}
					}
					// Redraws from tasks, which the adapter holds by reference.
					gameAdapter.notifyDataSetChanged();
					if (listView != null) {
						// Checked again after each merge, so the load-more footer is turned off
						// once TimeData reports isqhover.
						if(TimeData.getInstance().isqhover){
							listView.setPullLoadEnable(false);
						}else{
							listView.setPullLoadEnable(true);
						}
					}
				}
					break;
				case 2:{
					// First request for this game name, from row 0; the rows reach the list only
					// through message 1.
					TimeData.getInstance().androidclient.getSameQH(gamename_str, 0);
						
				}
					break;
				}
			}
		};
		return handler;
	}

	/**
	 * Does nothing, because pull to refresh is disabled in InitView.
	 */
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		 // Switches message 1 into append mode before the request is sent.
		 isupdata = true;
         // The offset is the number of rows received so far, the skipped entry included.
         TimeData.getInstance().androidclient.getSameQH(gamename_str, offset);
	}
	
	/**
	 * Asks the client for game details only when Tools reports a network; otherwise it shows a
	 * toast and stops the load-more footer.
	 */
	private void updateGameDes(String name, int size) {
		if (Tools.isNetWork(con)) {
			TimeData.getInstance().androidclient.updataGameDes(name,size);
			TimeData.getInstance().islogin = true;
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
			if(listView != null){
				listView.stopLoadMore();
			}
		}
	}
	
	/**
	 * Schedules a broadcast to AlarmReceiver at target, a wall-clock time in milliseconds. The
	 * request code is the id cast to int, so ids that differ only above the low 32 bits share one
	 * PendingIntent. With flags 0, an existing matching PendingIntent is returned and keeps its
	 * old extras.
	 */
	public void addKfNotice(String title, long id, long target) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("flag", AlarmReceiver.TimerID);
		bundle.putLong("id", id);
		bundle.putInt("type", 0);
		intent.putExtras(bundle);
		PendingIntent sender = PendingIntent.getBroadcast(this, (int) id,
				intent, 0);
		if (alarm == null) {
			alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		}
		// RTC_WAKEUP fires at the absolute time and wakes the device; setting it again with an
		// equal PendingIntent replaces the earlier alarm.
		alarm.set(AlarmManager.RTC_WAKEUP, target, sender);
		System.out.println("alarm set!");
		// Records an analytics event each time a reminder is set.
		MobclickAgent.onEvent(this, "set youxi naozhong", "pass", 1);
	}

	/**
	 * Cancels the alarm that addKfNotice set for the same id. PendingIntent matching ignores
	 * extras, so the missing type extra and the different title do not stop the match; target is
	 * not used.
	 */
	public void delKfNotice(String title, long id, long target) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("flag", AlarmReceiver.TimerID);
		bundle.putLong("id", id);
		intent.putExtras(bundle);
		PendingIntent sender = PendingIntent.getBroadcast(this, (int) id,
				intent, 0);
		if (alarm == null) {
			alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		}
		alarm.cancel(sender);
	}
	
	/**
	 * A picurl that does not start with http is treated as a path on TimeData.server and gets that
	 * prefix. The full URL is stored as the view's tag, and the loader is given only the view, the
	 * default icon and the shared static handler.
	 */
	public static void getBitmap(String picurl, ImageView imageView) {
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
	 * Renders one row per entry in the list it was built with, which here is the activity's tasks.
	 */
	public class MessageAdapter extends ArrayAdapter<KaiFuMessage> {

		private List<KaiFuMessage> items;

		private final Context context;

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

		/**
		 * Replaces the list read by getCount and getItem, without calling notifyDataSetChanged.
		 */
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// Recycled views are reused, so every field below is set on each call, because a
			// recycled view still carries the previous row's values and listeners.
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				itemView = vi
						.inflate(R.layout.show_gamemessage, null);
			}
			final KaiFuMessage task = items.get(position);
			TextView gamename = (TextView) itemView
					.findViewById(R.id.kf_gamename);
			gamename.setText(task.getGamename());
			TextView kftime = (TextView) itemView
					.findViewById(R.id.kf_kftime);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("开服时间:");
			Date date = new Date();
			// Open time arrives in seconds, as a long, so the multiply is long; for example,
			// 1,700,000,000 s becomes 1,700,000,000,000 ms, far past the int limit of
			// 2,147,483,647.
			date.setTime(task.getKftime() * 1000);
			String zhou = Tools.DateToWeek(date);
			Date today = new Date();
			// Date's constructor rolls an overflowing day into the next month, so on March 31 this
			// gives April 1 at midnight. The day comparisons below use the device's default time
			// zone.
			Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
			// Today and tomorrow show a label, the time and the weekday; any other day shows
			// yyyy-MM-dd; both formatted in GMT+8.
			if (date.getYear() == today.getYear()
					&& date.getMonth() == today.getMonth()
					&& date.getDate() == today.getDate()) {// 今天
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append("今日");
				stringBuilder.append(format.format(date));
				stringBuilder.append(" " + zhou);
			} else if ((date.getYear() == tomorrow.getYear()
					&& date.getMonth() == tomorrow.getMonth() && date.getDate() == tomorrow
					.getDate())) {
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
			System.out.println("coins:"+task.getCoins());
			// The coin line shows only for a positive cost; zero or a negative cost hides it with
			// GONE, so it takes no space.
			if(task.getCoins()>0){
			needcoin.setVisibility(View.VISIBLE);
			needcoin.setText("需熊猫币：" + task.getCoins());
			}else{
				needcoin.setVisibility(View.GONE);
			}
			TextView interestnum = (TextView) itemView
					.findViewById(R.id.kf_interestnum);
			interestnum.setText(task.getInterestnum() + "人感兴趣");
			ImageView gameicon = (ImageView) itemView
					.findViewById(R.id.kf_gameicon);
			// Icon source order: a bitmap already cached on the entry, then a file that Tools
			// reads by the name taken from picurl, which is then cached on the entry, then an
			// async download.
			if (task.getGameicon() != null) {
				gameicon.setBackgroundDrawable(new BitmapDrawable(task
						.getGameicon()));
			} else {
				String imagename = Tools.getImageName(task.getPicurl());
				Bitmap tembitmap = Tools.ReadBitmap(imagename);//读取手机上的图片
				if (tembitmap != null) {
					task.setGameicon(tembitmap);
					gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
				} else {
					SameQHActivity.getBitmap(task.getPicurl(), gameicon);
				}
			}
			ImageView gametype = (ImageView) itemView
					.findViewById(R.id.kf_gametype);
			// A typeid2 of "0" picks a single-platform icon: typeid 3 gives pc, 8 gives mobile,
			// and any other typeid sets no image. Any other typeid2 shows the combined icon.
			if ("0".equalsIgnoreCase(task.getTypeid2())) {
				if (task.getTypeid() == 3) {
					gametype.setImageResource(R.drawable.icon_pc);
				} else if (task.getTypeid() == 8) {
					gametype.setImageResource(R.drawable.icon_mobile);
				}
			} else {
				gametype.setImageResource(R.drawable.icon_pcmob);
			}
			ImageButton gotogamedes = (ImageButton) itemView
					.findViewById(R.id.gotogamedes);
			// State 0 makes the button, the icon and the whole row open SameQHInfoActivity for
			// this entry; all three listeners build the same intent.
			if (task.getState() == 0) {
				gotogamedes.setImageResource(R.drawable.btn_bg);
				gotogamedes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(SameQHActivity.this,
								SameQHInfoActivity.class);
						// Passes this row's id, title and coins, but the screen's own name and
						// download URL.
						intent.putExtra("id", task.getId());
						intent.putExtra("name", gamename_str);
						intent.putExtra("title", task.getGamename());
						intent.putExtra("downurl", xiazaidis);
						intent.putExtra("coins", task.getCoins());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						con.startActivity(intent);
					}
				});
				gameicon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(SameQHActivity.this,
								SameQHInfoActivity.class);
						intent.putExtra("id", task.getId());
						intent.putExtra("name", gamename_str);
						intent.putExtra("title", task.getGamename());
						intent.putExtra("downurl", xiazaidis);
						intent.putExtra("coins", task.getCoins());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						con.startActivity(intent);
					}
				});

				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(SameQHActivity.this,
								SameQHInfoActivity.class);
						intent.putExtra("id", task.getId());
						intent.putExtra("name", gamename_str);
						intent.putExtra("title", task.getGamename());
						intent.putExtra("downurl", xiazaidis);
						intent.putExtra("coins", task.getCoins());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						con.startActivity(intent);
					}
				});
			} else {
				// Any other state shows the alternate button. Empty listeners and a cleared row
				// listener replace any that a recycled view carries, so taps do nothing.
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
				itemView.setOnClickListener(null);
			}
			return itemView;
		}

	}

	/**
	 * Toggles a reminder for one GameDes row; index is the row's position and is used to update
	 * the same entry in TimeData.gamedes.
	 */
	public class gameDesListener implements View.OnClickListener {
		private int index;
		private GameDes gamedes;
		SameQHActivity kfactivity;

		public gameDesListener(int pos, GameDes gd) {
			index = pos;
			gamedes = gd;
		}

		@Override
		public void onClick(View v) {
			// Setting a reminder: when online it first counts the interest on the server; then,
			// only if the open time is still in the future, it marks the entry in TimeData, the
			// database and mylovelist and schedules the alarm.
			if (!gamedes.isIslove()) {
				if (Tools.isNetWork(con)) {
					TimeData.getInstance().androidclient.addPrepareNum(gamedes
							.getGamename());
				}
				Date today = new Date();
				if (gamedes.getKftime() * 1000 > today.getTime()) {
					System.out.println("set notice");
					((ImageView) v).setImageResource(R.drawable.quxiao_dn);
					TimeData.getInstance().gamedes.get(index).setIslove(true);
					gamedes.setIslove(true);
					mylovedb.insertMylove(gamedes);
					TimeData.getInstance().mylovelist.add(gamedes);
					// The alarm fires befortime minutes before opening. Example: kftime
					// 1,700,000,000 s and befortime 10 give 1,700,000,000,000 − 600,000 =
					// 1,699,999,400,000 ms.
					addKfNotice(
							gamedes.getGamename() + gamedes.getFuname(),
							gamedes.getId(), gamedes.getKftime() * 1000
									- TimeData.getInstance().befortime * 60
									* 1000);
				}
			} else {
				// Clearing a reminder asks for confirmation first.
				Dialog dialog = null;
				if (dialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(con);
					builder.setMessage("确认取消定闹吗？");
					builder.setTitle("提示");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									((ImageView) v)
											.setImageResource(R.drawable.dn_btn);
									// On confirm, the first mylovelist entry that matches gamename
									// and funame, ignoring case, has its alarm cancelled by its
									// own id and its database row deleted, and is removed. The
									// loop breaks right away, so no index is read after the remove
									// shifts the list.
									for (int i = 0; i < TimeData.getInstance().mylovelist
											.size(); ++i) {
										GameDes gd = TimeData.getInstance().mylovelist
												.get(i);
										if ((gd.getGamename() != null)
												&& (gd.getFuname() != null)
												&& gd.getGamename()
														.equalsIgnoreCase(
																gamedes.getGamename())
												&& gd.getFuname()
														.equalsIgnoreCase(
																gamedes.getFuname())) {
											delKfNotice(gd.getGamename(),
													gd.getId(), 0);
											mylovedb.deleteMylove(gd.getId());
											gd.setIslove(false);
											TimeData.getInstance().mylovelist
													.remove(i);
											break;
										}
									}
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
	}
	
	/**
	 * Renders GameDes rows with the server name, the open time and a reminder button whose state
	 * is worked out again from mylovelist on each call.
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_gamedes, null);
			}
			GameDes task = items.get(position);
			TextView funame = (TextView) itemView
					.findViewById(R.id.gamedes_funame);
			funame.setText(task.getFuname());
			TextView gamedeskftime = (TextView) itemView
					.findViewById(R.id.gamedes_time);
			StringBuilder stringBuilder = new StringBuilder();
			Date date = new Date(task.getKftime() * 1000);
			String zhou = Tools.DateToWeek(date);
			Date today = new Date();
			Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
			if (date.getYear() == today.getYear()
					&& date.getMonth() == today.getMonth()
					&& date.getDate() == today.getDate()) {// 今天
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append("今日");
				stringBuilder.append(format.format(date));
				stringBuilder.append(" " + zhou);
			} else if ((date.getYear() == tomorrow.getYear()
					&& date.getMonth() == tomorrow.getMonth() && date.getDate() == tomorrow
					.getDate())) {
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
			// islove is reset and worked out again each time, so the entry follows mylovelist,
			// matched by gamename and funame ignoring case; a match also sets type 1.
			task.setIslove(false);
			if (TimeData.getInstance().mylovelist.size() > 0) {
				for (GameDes gd : TimeData.getInstance().mylovelist) {
					if ((gd.getGamename() != null) && (gd.getFuname() != null)
							&& gd.getGamename().equalsIgnoreCase(
									task.getGamename())
							&& gd.getFuname().equalsIgnoreCase(task.getFuname())) {
						task.setType(1);
						task.setIslove(true);
						System.out.println("islove");
						break;
					}
				}
			}
			if (!task.isIslove()) {
				setnotice.setImageResource(R.drawable.dn_btn);
			} else {
				setnotice.setImageResource(R.drawable.quxiao_dn);
			}
			// Once the open time has passed, the button is hidden; otherwise a new gameDesListener
			// is bound for this position.
			if ((task.getKftime() * 1000) <= (today.getTime())) {
				setnotice.setVisibility(View.GONE);
			} else {
				setnotice.setOnClickListener(new gameDesListener(position,
						task));
			}
			return itemView;
		}

	}
	/**
	 * Handles a download tap for TimeData.gameinfo at url. type picks the analytics label: 0 and 1
	 * each log a page name, and any other value logs none.
	 */
	public class registListener implements View.OnClickListener {

		private String url = "";
		int type = 1;// 0代表开服，1代表关注
		YouXikfActivity kfactivity;

		public registListener(String url, int type) {
			this.url = url;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			// Online only: adds to the interest count when both the client and gameinfo exist,
			// then logs the download event.
			if (Tools.isNetWork(con)) {
				if (TimeData.getInstance().androidclient != null
						&& TimeData.getInstance().gameinfo != null) {
					TimeData.getInstance().androidclient
							.addPrepareNum(TimeData.getInstance().gameinfo
									.getGamename());
				}
				if (type == 0) {
					Tools.MyDownEvent(con, TimeData.getInstance().gameinfo
							.getGamename(), "开服详情页面");
				} else if (type == 1) {
					Tools.MyDownEvent(con, TimeData.getInstance().gameinfo
							.getGamename(), "我的关注页面");
				}
			}
			// With isnotice false, the URL opens in a browser. It first tries the stock browser
			// component by name; if starting that throws, for example when the package is absent,
			// a plain VIEW intent lets the system choose.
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
			} else {
				// Otherwise a new download id is taken by incrementing TimeData.downid, and it is
				// passed as titleId to downService with the name, URL and picture.
				GameManagement gm = new GameManagement();
				gm.setTitle(TimeData.getInstance().gameinfo.getGamename());
				gm.setPicurl(TimeData.getInstance().gameinfo.getPicurl());
				gm.setUrl(url);
				TimeData.getInstance().downid++;
				gm.setId(TimeData.getInstance().downid);
				Intent updateIntent = new Intent(SameQHActivity.this,
						downService.class);
				updateIntent.putExtra("titleId", TimeData.getInstance().downid);
				updateIntent.putExtra("name", gm.getTitle());
				updateIntent.putExtra("url", gm.getUrl());
				updateIntent.putExtra("picurl", gm.getPicurl());
				startService(updateIntent);
			}
			// The toast shows on every tap, online or not.
			Toast toast = Toast.makeText(con, "开始下载!", Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	

}
