/*
 * Shows the server-opening entries of one game, named by the "name" intent extra, and lets the
 * user set or cancel a wake-up alarm for each entry still in the future. Loading starts with a
 * delayed message to the shared handler, which asks the network client for data. Lists arriving in
 * a Message obj either replace the rows (what 1) or append a page (what 3). Favourite state is
 * kept in step in three places by the click handlers: the database, the shared mylovelist and each
 * row's islove flag. Alarms are keyed by the entry id, so adding and cancelling must build
 * matching PendingIntents.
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
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class QH_KF_InfoActivity extends Activity implements XListView.IXListViewListener {
	private GameDesAdapter gamedesAdapter;
	private XListView listView2;
	/**
	 * After each adapter rebuild this is the very list object the adapter holds, so appending to
	 * it in place and notifying the adapter is enough to show new rows.
	 */
	List<GameDes> tasks = new ArrayList<GameDes>();
	private String name;
	public DBHelper mylovedb;
	AlarmManager alarm = null;
	/**
	 * Public and static so it can be reached without a reference to this activity; it is replaced
	 * on every onCreate.
	 */
	public static Handler handler;
	public Context con;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qh_kf_des);
		con = this;
		if (mylovedb == null)
			mylovedb = new DBHelper(this);
		mylovedb.establishDb();
		// The handler must exist before the delayed message below is sent and before any reply is
		// posted to it.
		handler = createHandler();
		InitGameInfo();
		name = getIntent().getStringExtra("name");
		// Message 2 calls getGameDes 50 ms later, after name has been read from the intent.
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

	public void InitGameInfo() {
		listView2 = (XListView) findViewById(R.id.qhkflist);
		gamedesAdapter = new GameDesAdapter(con, R.layout.show_gamedes, tasks);
		listView2.setPullRefreshEnable(false);
		// Pull-to-refresh stays off; only load-more through onLoadMore is used.
		listView2.setXListViewListener(this);
		listView2.setAdapter(gamedesAdapter);

	}

	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				List<GameDes> temtasks;
				switch (msg.what) {
				case 1:
					// A full result replaces tasks, so a new adapter is built around the new list
					// to keep tasks and the adapter's items the same object.
					tasks = (List<GameDes>) msg.obj;
					// Load-more stays enabled until the shared game info reports that no more
					// pages exist.
					if (TimeData.getInstance().gameinfo.isIsover()) {
						listView2.setPullLoadEnable(false);
					} else
						listView2.setPullLoadEnable(true);
					gamedesAdapter = new GameDesAdapter(con,
							R.layout.show_gamedes, tasks);
					listView2.setPullRefreshEnable(false);
					listView2.setAdapter(gamedesAdapter);
					break;
				case 2:
					TimeData.getInstance().androidclient.getGameDes(name);
					break;
				case 3:
					temtasks = (List<GameDes>) msg.obj;
					// Appends in place instead of replacing, so the adapter built in case 1 sees
					// the new rows.
					for (GameDes gd : temtasks) {
						tasks.add(gd);
					}
					if (TimeData.getInstance().gameinfo.isIsover()) {
						listView2.setPullLoadEnable(false);
					} else
						listView2.setPullLoadEnable(true);
					gamedesAdapter.notifyDataSetChanged();
					// Ends the footer's loading state whether or not any rows arrived.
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
		// The count of rows already loaded is the paging offset; with 20 rows shown, the next
		// request starts at 20.
		updateGameDes(name, tasks.size());
	}

	private void updateGameDes(String name, int size) {

		if (Tools.isNetWork(con)) {
			TimeData.getInstance().androidclient.updataGameDes(name, size);
			// Marks the shared state before any reply arrives.
			TimeData.getInstance().islogin = true;
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
			// Without network nothing will post message 3, so the footer is stopped here or it
			// would keep spinning.
			if (listView2 != null)
				listView2.stopLoadMore();
		}
	}

	public class GameDesAdapter extends ArrayAdapter<GameDes> {
		private List<GameDes> items;
		private final Context context;

		public GameDesAdapter(Context context, int textViewResourceId,
				List<GameDes> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		/**
		 * Counts from items rather than from ArrayAdapter's own list, so the rows shown follow the
		 * list this adapter was built with.
		 */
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
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi
						.inflate(R.layout.show_gamedes, null);
			}

			GameDes task = items.get(position);

			ImageView icon = (ImageView) itemView
					.findViewById(R.id.kf_gameicon);
			// Every row shows the same icon, taken from the current game's picture, and is left
			// unchanged when no bitmap is read.
			String imagename = Tools.getImageName(TimeData.getInstance().gameinfo.getPicurl());
			Bitmap tembitmap = Tools.ReadBitmap(imagename);
			if (tembitmap != null)
				icon.setBackgroundDrawable(new BitmapDrawable(tembitmap));

			TextView funame = (TextView) itemView
					.findViewById(R.id.gamedes_funame);
			funame.setText(task.getFuname());

			TextView gamedeskftime = (TextView) itemView
					.findViewById(R.id.gamedes_time);
			StringBuilder stringBuilder = new StringBuilder();
			// kftime is in seconds; multiplying by 1000 gives the milliseconds Date expects.
			Date date = new Date(task.getKftime() * 1000);
			String zhou = Tools.DateToWeek(date);
			Date today = new Date();
			// Date normalizes day overflow, so on the 31st of a month day 32 becomes the 1st of
			// the next month.
			Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
			if (date.getYear() == today.getYear()
					&& date.getMonth() == today.getMonth()
					&& date.getDate() == today.getDate()) {

				// Entries for today or tomorrow show a label and HH:mm in GMT+8; later or earlier
				// days fall to the yyyy-MM-dd branch.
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
			// islove is recomputed on every bind from mylovelist, matching gamename and funame
			// without regard to case, so a row reflects favourites set elsewhere.
			task.setIslove(false);
			if (TimeData.getInstance().mylovelist.size() > 0) {
				Iterator<GameDes> iterator = TimeData.getInstance().mylovelist
						.iterator();
				GameDes gd;
				while (iterator.hasNext()) {
					gd = iterator.next();
					if (gd.getGamename() != null && gd.getFuname() != null
							&& gd.getGamename().equalsIgnoreCase(
									task.getGamename())
							&& gd.getFuname().equalsIgnoreCase(task.getFuname())) {
						// A match also sets type to 1.
						task.setType(1);
						task.setIslove(true);
						System.out.println("islove");
						break;
					}
				}

			}
			if (!task.isIslove()) {
				setnotice.setImageResource(R.drawable.dn_btn);

			} else
				setnotice.setImageResource(R.drawable.quxiao_dn);

			// An opening time that has passed hides the button, so listeners are attached only to
			// future entries.
			if (task.getKftime() * 1000 <= today.getTime()) {
				setnotice.setVisibility(View.GONE);
			} else {
				setnotice.setVisibility(View.VISIBLE);
				setnotice.setOnClickListener(new gameDesListener(position, task));
			}
			return itemView;
		}
	}

	/**
	 * Toggles one row's alarm; index is the row position, used to update the matching entries in
	 * tasks and in the shared gamedes list.
	 */
	public class gameDesListener implements View.OnClickListener {
		private int index;
		private GameDes gamedes;
		QH_KF_InfoActivity kfactivity;

		public gameDesListener(int pos, GameDes gd) {
			index = pos;
			gamedes = gd;
		}

		@Override
		public void onClick(View v) {

			if (!gamedes.isIslove()) {
				if (Tools.isNetWork(con)) {
					// The prepare count is sent only with network, but the alarm below is set
					// either way.
					TimeData.getInstance().androidclient.addPrepareNum(gamedes.getGamename());
				}
				Date today = new Date();
				// Checked again on click because the opening time may have passed since the row
				// was bound.
				if (gamedes.getKftime() * 1000 > today.getTime()) {
					System.out.println("set notice");
					((ImageView) v).setImageResource(R.drawable.quxiao_dn);
					tasks.get(index).setIslove(true);
					if(TimeData.getInstance().gamedes.size()>0)
						TimeData.getInstance().gamedes.get(index).setIslove(true);
					gamedes.setIslove(true);
					mylovedb.insertMylove(gamedes);
					TimeData.getInstance().mylovelist.add(gamedes);
					// The alarm fires befortime minutes ahead of opening; with kftime 1000000 s
					// and befortime 10 the target is 1000000000 - 600000 = 999400000 ms.
					addKfNotice(gamedes.getGamename() + gamedes.getFuname(),
							gamedes.getId(), gamedes.getKftime()
									* 1000
									- TimeData.getInstance().befortime * 60 * 1000);

					
				}
			} else {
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
									
									// Removes only the first matching favourite; removing inside
									// the loop is followed at once by break, so the index is never
									// reused.
									for (int i = 0; i < TimeData.getInstance().mylovelist
											.size(); i++) {
										GameDes temtask = TimeData
												.getInstance().mylovelist
												.get(i);
										if (temtask.getGamename() != null
												&& temtask.getFuname() != null
												&& temtask
														.getGamename()
														.equalsIgnoreCase(
																gamedes.getGamename())
												&& temtask
														.getFuname()
														.equalsIgnoreCase(
																gamedes.getFuname())) {
											// Cancels the alarm by the stored entry's id, which
											// must equal the id used when it was set.
											delKfNotice(
													temtask.getGamename(),
													temtask.getId(), 0);
											mylovedb.deleteMylove(temtask
													.getId());
											temtask.setIslove(false);
											gamedes.setIslove(false);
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
		 * Opens or downloads the current game's url and records the event under a page label
		 * chosen by type.
		 */
		public class registListener implements View.OnClickListener {
		private String url;
		int type; //0 kfinfo 1 my guanzhu
		YouXikfActivity kfactivity;

		public registListener(String url,int type) {
			this.url = url;
			this.type=type;
		}

		@Override
		public void onClick(View v) {
			if (Tools.isNetWork(con)) {
				if(TimeData.getInstance().androidclient!=null&&TimeData.getInstance().gameinfo!=null)
					TimeData.getInstance().androidclient.addPrepareNum(TimeData.getInstance().gameinfo.getGamename());
				if(type==0)
					Tools.MyDownEvent(con, TimeData.getInstance().gameinfo.getGamename(), "开服详情页面");
				else if(type==1)
					Tools.MyDownEvent(con, TimeData.getInstance().gameinfo.getGamename(), "我的关注页面");
			}
			// When isnotice is false the url opens in the stock browser; if that component cannot
			// be started the catch retries with whatever app handles ACTION_VIEW.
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
				GameManagement gm = new GameManagement();
				gm.setTitle(TimeData.getInstance().gameinfo.getGamename());
				gm.setPicurl(TimeData.getInstance().gameinfo.getPicurl());
				gm.setUrl(url);
				// downid is raised before use so each download service request carries a new id.
				TimeData.getInstance().downid++;
				gm.setId( TimeData.getInstance().downid);
				Intent updateIntent = new Intent(QH_KF_InfoActivity.this, downService.class);
				updateIntent.putExtra("titleId", TimeData.getInstance().downid);
				updateIntent.putExtra("name", gm.getTitle());
				updateIntent.putExtra("url", gm.getUrl());
				updateIntent.putExtra("picurl",gm.getPicurl());
				startService(updateIntent);
			}

			// Shown in both branches and also without network.
			Toast toast = Toast.makeText(con, "开始下载!", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Schedules a broadcast to AlarmReceiver at target, an absolute wall-clock time in
	 * milliseconds.
	 */
	public void addKfNotice(String title, long id, long target) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		Bundle mybundle = new Bundle();
		mybundle.putString("title", title);
		mybundle.putInt("flag", AlarmReceiver.TimerID);
		mybundle.putLong("id", id);
		mybundle.putInt("type", 0);
		intent.putExtras(mybundle);
		// The request code is the id narrowed to int; with flags 0 an equal existing PendingIntent
		// is reused, so setting again for the same id replaces the earlier alarm.
		PendingIntent pi = PendingIntent.getBroadcast(this, (int) id,
				intent, 0);// 需要有个request id
		if (alarm == null)
			alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, // RTC_WAKEUP:用绝对时间值,当系统处于休眠状态时，将唤醒系统运行定时器提供的action

		target, pi);

		System.out.println("alarm set!");
		MobclickAgent.onEvent(this, "set youxi naozhong","pass",1);
	}

	/**
	 * Builds a PendingIntent that matches the one from addKfNotice; extras are ignored when
	 * PendingIntents are compared, so the missing "type" extra and the title do not matter, only
	 * the receiver class and the request code.
	 */
	public void delKfNotice(String title, long id, long target) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		Bundle mybundle = new Bundle();
		mybundle.putString("title", title);
		mybundle.putInt("flag", AlarmReceiver.TimerID);
		mybundle.putLong("id", id);
		intent.putExtras(mybundle);
		PendingIntent pi = PendingIntent.getBroadcast(this, (int) id,
				intent, 0);// 需要有个request id
		if (alarm == null)
			alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

		// The target argument is not used; cancelling needs only the matching PendingIntent.
		alarm.cancel(pi);

	}
}
