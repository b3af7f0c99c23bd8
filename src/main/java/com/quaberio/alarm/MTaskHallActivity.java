/*
 * Shows one game's task hall and lets the user start the game, download it, or claim coins for its
 * tasks. onCreate takes a GameManagement from TimeData's gmlist, builds one or two TaskData rows,
 * sizes the row arrays and fills the views, in that order. listviewTask draws the rows and records
 * each row's views, id and detail text into shared fields and lists, which onItemClick and the
 * start button then read. The static handler, set in findview, receives numbered messages that
 * refresh the start button, the game header or a claimed row.
 */
package com.quaberio.alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.mina.SocketClient;
import com.quaberio.model.GameManagement;
import com.quaberio.model.Task;
import com.quaberio.model.TaskData;
import com.quaberio.model.TaskInfo;
import com.quaberio.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Row taps go to onItemClick and button taps to onClick, both through the listeners registered in
 * findview.
 */
public class MTaskHallActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Set from the state of a drawn row whose name reads 五星好评; the rows built in onCreate do not
	 * carry that name.
	 */
	private int Accept;// 五星好评

	private ImageButton task_panduan;

	private TextView shuomin;

	/**
	 * Adapter for the one or two TaskData rows; created in initView and set again on the list by
	 * handler message 2.
	 */
	listviewTask task_adapter;

	/**
	 * Icon of the last Task drawn by ListviewAdapter, shown in the header by handler message 2.
	 */
	private Bitmap bit;

	private int totwoid;

	public String paknamezs;

	public String paknamexh;

	/**
	 * Title of the last Task drawn by ListviewAdapter, shown in the header by handler message 2.
	 */
	private String nametotewo;

	/**
	 * Row position to task state, copied from TaskData as each row is drawn.
	 */
	private int[] taskstates;

	/**
	 * Row position to detail text; onItemClick shows the entry for the tapped row.
	 */
	private String[] detailed;

	public Context con;

	private TextView coin;

	private TextView textdetailed;

	/**
	 * Reward text of the row whose claim was last sent; handler messages 48 and 49 make it
	 * visible.
	 */
	private TextView rw_jl_g;

	/**
	 * Claim image of the row whose claim was last sent; handler messages 48 and 49 hide it.
	 */
	private ImageView rw_lq_g;

	ListviewAdapter adapter;

	private LinearLayout linearLayoutTwo;

	ListView task_listview;

	ListView th_listview;

	private LinearLayout loading;

	// listview xuanzhong

	private int temTaskid = 0;

	/**
	 * These three lists hold, by row position, the row views from listviewTask.getView, so
	 * onItemClick can recolour every row without redrawing the list.
	 */
	List<LinearLayout> rw_lls = new ArrayList<LinearLayout>();

	List<TextView> rw_rrs = new ArrayList<TextView>();

	List<TextView> rw_xuhaos = new ArrayList<TextView>();

	List<ImageButton> rw_lqs = new ArrayList<ImageButton>();

	// task hall

	private GameManagement gm;

	private String gamepackage = "com.ay.mssg";

	private int index;

	private int Acceptiddo;

	/**
	 * Rows of the task list; position 0 is the download-and-play task and position 1, when
	 * present, the daily sign-in.
	 */
	List<TaskData> taskdata = new ArrayList<TaskData>();

	private LinearLayout llindxs_task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		setContentView(R.layout.mtaskhall);
		// game index
		int taskid = getIntent().getIntExtra("index", 0);
		// The "index" extra selects the entry in TimeData's gmlist and defaults to 0; without that
		// entry there is no game to show, and the screen closes.
		if (TimeData.getInstance().gmlist.size() > taskid)
			gm = TimeData.getInstance().gmlist.get(taskid);
		if (gm == null) {
			finish();
			return;
		}
		// From here on the launch check, startApp and the start button all use this game's
		// package.
		gamepackage = gm.getPackagename();
		findview();
		TimeData.getInstance().isjilu = 0;
		taskdata.retainAll(taskdata);
		// The first row is always present: id 0, reward gm.getXmcoin(), state from
		// gm.getStates()[0].
		TaskData tk = new TaskData();
		tk.setName("下载试玩");
		tk.setCoin(gm.getXmcoin());
		tk.setInfo("下载《" + gm.getTitle() + "》登录注册并试玩15分钟，即可获得" + gm.getXmcoin()
				+ "熊猫币！");
		tk.setId(0);
		tk.setState(gm.getStates()[0]);
		taskdata.add(tk);
		// Only this task type adds the sign-in row, worth 2 coins with id 1 and state from
		// gm.getStates()[1].
		if ("试玩+签到".equalsIgnoreCase(gm.getTasktype())) {
			TaskData tk2 = new TaskData();
			tk2.setName("每日签到");
			tk2.setCoin(2);
			tk2.setInfo("每天从\"开始任务\"打开《" + gm.getTitle() + "》并玩5分钟，即可获得 2熊猫币！最多签到"
					+ gm.getDaytimes() + "次！");
			tk2.setId(1);
			tk2.setState(gm.getStates()[1]);
			taskdata.add(tk2);
		}

		// The arrays must exist before rows are drawn, as listviewTask.getView writes into them by
		// position; two slots match the most rows built above.
		Acceptid = new int[2];
		taskstates = new int[2];
		detailed = new String[] { "", "" };
		initView();
		initBaseView();
	}

	private int Acceptid[];

	/**
	 * Sets the task adapter, which draws rows on the next layout, then fills the header from gm.
	 */
	public void initView() {
		task_adapter = new listviewTask(this, taskdata);
		task_listview.setAdapter(task_adapter);

		shuomin.setText(gm.getContent());
		TextView gamename = (TextView) findViewById(R.id.th_gamenametwo);
		gamename.setText(gm.getTitle());

		ImageView icon = (ImageView) findViewById(R.id.th_gameicontwo);
		icon.setImageBitmap(gm.getGameicon());

		TextView size = (TextView) findViewById(R.id.size);
		size.setText("大小：" + gm.getSize());

		TextView version = (TextView) findViewById(R.id.version);
		version.setText("版本：" + gm.getVersioncode());
		// findview hid this layout until its content was set.
		linearLayoutTwo.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		// Checks again on every return to the screen, so the button shows the start image once the
		// game has been installed elsewhere.
		updateStartButton2();
		super.onResume();
	}

	/**
	 * Same check as updateStartButton2: the start image if the game has a launcher activity,
	 * otherwise the download image whether or not com.qihoo.appstore can be launched.
	 */
	public void updateStartButton3() {// 判断有没有安装应用程序。

		if (canStartApp(this, gamepackage)) {
			task_panduan = (ImageButton) findViewById(R.id.task_panduan);
			task_panduan.setImageResource(R.drawable.task_kaishirw);// 有应用
		} else {
			if (canStartApp(this, "com.qihoo.appstore")) {
				task_panduan = (ImageButton) findViewById(R.id.task_panduan);
				task_panduan.setImageResource(R.drawable.task_lijixz);// 有360
			} else {
				task_panduan = (ImageButton) findViewById(R.id.task_panduan);
				task_panduan.setImageResource(R.drawable.task_lijixz);// 没360
			}
		}
	}

	/**
	 * Looks the button up again before setting its image, so it does not depend on the
	 * task_panduan field being set.
	 */
	public void updateStartButton2() {// 判断有没有安装应用程序。

		if (canStartApp(this, gamepackage)) {
			task_panduan = (ImageButton) findViewById(R.id.task_panduan);
			task_panduan.setImageResource(R.drawable.task_kaishirw);// 有应用
		} else {
			if (canStartApp(this, "com.qihoo.appstore")) {
				task_panduan = (ImageButton) findViewById(R.id.task_panduan);
				task_panduan.setImageResource(R.drawable.task_lijixz);// 有360
			} else {
				task_panduan = (ImageButton) findViewById(R.id.task_panduan);
				task_panduan.setImageResource(R.drawable.task_lijixz);// 没360
			}
		}
	}

	/**
	 * Uses the cached task_panduan field, so findview must have run first; handler message 1 calls
	 * this.
	 */
	public void updateStartButton() {// 判断有没有安装应用程序。

		if (canStartApp(this, gamepackage)) {
			task_panduan.setImageResource(R.drawable.task_kaishirw);// 有应用
		} else {
			if (canStartApp(this, "com.qihoo.appstore")) {
				task_panduan.setImageResource(R.drawable.task_lijixz);// 有360
			} else {
				task_panduan.setImageResource(R.drawable.task_lijixz);// 没360
			}
		}
	}

	// find_view
	public void findview() {
		// The game header stays hidden until initView or handler message 2 has filled it.
		linearLayoutTwo = (LinearLayout) findViewById(R.id.th_mgametwo_g);
		linearLayoutTwo.setVisibility(View.GONE);
		task_listview = (ListView) findViewById(R.id.task_tasklist);
		task_listview.setOnItemClickListener(this);
		task_panduan = (ImageButton) findViewById(R.id.task_panduan);
		task_panduan.setOnClickListener(this);
		textdetailed = (TextView) findViewById(R.id.th_gamesometext1);
		textdetailed
				.setText("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

		shuomin = (TextView) findViewById(R.id.th_banbentwo);

		llindxs_task = (LinearLayout) findViewById(R.id.llindxs_task);
		coin = (TextView) findViewById(R.id.cointv);

		// Publishes this screen's handler in the static field, so sendHandlerMessage2 and other
		// callers reach the most recently created instance.
		handler = taskHandler();

		ImageButton kf_return = (ImageButton) findViewById(R.id.th_return);
		kf_return.setOnClickListener(this);

		ImageButton kf_return2 = (ImageButton) findViewById(R.id.th_return_two);
		kf_return2.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position,
			long id) {
		// The tapped row becomes the selected one; isjilu is also read by listviewTask.getView
		// when rows are redrawn.
		textdetailed.setText(detailed[position]);
		TimeData.getInstance().isjilu = position;
		// Walks every recorded row: the tapped one gets the selected background and white text,
		// the rest the plain background and task_kf colour.
		for (int i = 0; i < rw_lls.size(); i++) {
			if (i == position) {
				rw_lls.get(i).setBackgroundResource(R.drawable.task_rw_1);
				rw_rrs.get(i).setTextColor(Color.WHITE);
				rw_xuhaos.get(i).setTextColor(Color.WHITE);
			} else {
				rw_lls.get(i).setBackgroundResource(R.drawable.task_rw_2);
				rw_rrs.get(i).setTextColor(
						getResources().getColor(R.color.task_kf));
				rw_xuhaos.get(i).setTextColor(
						getResources().getColor(R.color.task_kf));
			}
		}
		// temTaskid is sent with addTaskInfo when the start button is pressed; it starts at 0, the first row's id.
		temTaskid = Acceptid[position];
	}

	public void initList() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the screen; other keys (volume and the rest) go on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			this.finish();
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// handler
	public static Handler handler;

	/**
	 * Builds the handler whose message codes carry results back to this screen.
	 */
	private Handler taskHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Message 1 refreshes the start button image.
				case 1:
					updateStartButton();
					break;
				// Message 2 refills the header from TimeData's taskinfo and coin total and from
				// the name and icon last drawn by ListviewAdapter.
				case 2:
					task_listview.setAdapter(task_adapter);

					TaskInfo taskinfo = TimeData.getInstance().taskinfo;
					shuomin.setText(taskinfo.getGameinfo());
					TextView gamename = (TextView) findViewById(R.id.th_gamenametwo);
					gamename.setText(nametotewo);

					ImageView icon = (ImageView) findViewById(R.id.th_gameicontwo);
					icon.setImageBitmap(bit);

					linearLayoutTwo.setVisibility(View.VISIBLE);
					coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
					coin.setVisibility(View.VISIBLE);

					break;

				case 36:
					Toast toast = Toast.makeText(con, "任务完成后,请耐心等待审核！",
							Toast.LENGTH_SHORT);
					toast.show();
					break;

				// Message 48 reports a successful claim; arg1 is the 1-based row sent by ComTask,
				// and the swap below uses the views stored when that claim was sent.
				case 48:
					int type = msg.arg1;
					// Swaps the tapped row's claim image for its reward text.
					rw_lq_g.setVisibility(View.GONE);
					rw_jl_g.setVisibility(View.VISIBLE);
					// A zero value leaves the coin total untouched; any other value replaces it
					// and redraws the base view.
					if (TimeData.getInstance().comtaskxmcoin != 0) {
						TimeData.getInstance().xmcoin = TimeData
								.getInstance().comtaskxmcoin;
						initBaseView();
					}
					// arg1 1 marks row 0 done and arg1 2 marks row 1; sendHandlerMessage2 leaves
					// arg1 at 0, so no row is marked then.
					if (type >= 1)
						taskdata.get(type - 1).setState(1);
					task_adapter.notifyDataSetChanged();
					Dialog alertDialog = new AlertDialog.Builder(
							MTaskHallActivity.this)
							.setTitle("领取成功")
							.setMessage(
									TimeData.getInstance().comtaskxminfo)
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})

							.create();
					alertDialog.show();
					updateStartButton2();
					// Asks for the task log, passing the size of the log list already held.
					if(TimeData.getInstance().androidclient!=null)
			     	TimeData.getInstance().androidclient.getTaskLog(TimeData.getInstance().loglist.size());
					break;
					
				// Message 49 reports a failed claim; the row views still swap, and the dialog
				// shows the message from TimeData.
				case 49:
					rw_lq_g.setVisibility(View.GONE);
					rw_jl_g.setVisibility(View.VISIBLE);
					Dialog alertDialog2 = new AlertDialog.Builder(
							MTaskHallActivity.this)
							.setTitle("领取失败")
							.setMessage(
									TimeData.getInstance().comtaskxminfo)
							.setPositiveButton(
									"确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})

							.create();
					alertDialog2.show();
					break;

				}
			}
		};
		return handler;
	}

	/**
	 * Sends only a message code with arg1 left at 0; when no screen has set the handler yet, the
	 * message is dropped and a line is printed.
	 */
	public static void sendHandlerMessage2(int id) {
		if (handler != null) {
			Message m = new Message();
			m.what = id;
			handler.sendMessage(m);
		} else
			System.out.println("get mtask false!");
	}

	/**
	 * Adapter over Task items that fills a game row and keeps the last row's id, title and icon in
	 * the activity fields.
	 */
	public class ListviewAdapter extends BaseAdapter {
		private final Context context;
		private List<Task> items;

		ListviewAdapter(Context context, List<Task> items) {
			this.context = context;
			this.items = items;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new row on every call instead of reusing convertView.
			View view = getLayoutInflater().inflate(R.layout.show_mtaskhall,
					null);

			if (items.size() > 0) {
				Task task = items.get(position);

				// Each drawn row overwrites these fields, so they hold the values of whichever row
				// was drawn last.
				totwoid = task.getId();
				// text_set
				TextView gamename = (TextView) view.findViewById(R.id.th_gamename);
				gamename.setText(task.getTitle());// 游戏名称
				nametotewo = task.getTitle();
				TextView kouhao = (TextView) view.findViewById(R.id.th_jieshao);
				kouhao.setText(task.getContent());// 简介

				ImageView gameicon = (ImageView) view
						.findViewById(R.id.th_gameicon);
				gameicon.setImageBitmap(task.getGameicon());// 游戏图标
				bit = task.getGameicon();

				TextView xmb = (TextView) view.findViewById(R.id.thtwo_cointv_mg);
				xmb.setText("总共+" + task.getXmcoin());
			}
			return view;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
	}

	// add_task_adapeter
	public class listviewTask extends BaseAdapter {
		private List<TaskData> tasks;

		/**
		 * Clearing the row-view lists makes getView rebuild them for this adapter's rows.
		 */
		listviewTask(Context context, List<TaskData> taslist) {
			this.tasks = taslist;
			rw_lls.clear();
			rw_rrs.clear();
			rw_xuhaos.clear();
			System.out.println("tasks:" + tasks.size());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			// A fresh view is inflated per call; the lists below keep the newest one for each
			// position.
			View view = getLayoutInflater().inflate(R.layout.task_tasklist,
					null);

			LinearLayout rw_ll = (LinearLayout) view.findViewById(R.id.rw_ll);
			TextView xuhao = (TextView) view.findViewById(R.id.xuhao);
			TextView rw_rr = (TextView) view.findViewById(R.id.rw_rr);
			final TextView rw_jl = (TextView) view.findViewById(R.id.rw_jl);
			final ImageView rw_lq = (ImageView) view.findViewById(R.id.rw_lq);

			System.out.println("type:" + tasks.get(position).getName());
			// Acceptid, taskstates and detailed hold two slots, so the row position must be 0 or 1
			// here.
			Acceptid[position] = tasks.get(position).getId();
			rw_rr.setText(tasks.get(position).getName());
			rw_jl.setText("+" + tasks.get(position).getCoin());
			rw_lq.setTag(Acceptid[position]);
			if (taskdata.size() != 0) {
				taskstates[position] = tasks.get(position).getState();
				// States 1 (done) and 2 (in progress) show a label in place of the claim image;
				// state 3 shows only the claim image; other values keep the layout's default
				// visibility.
				if (taskstates[position] == 1) {
					rw_jl.setVisibility(View.VISIBLE);
					rw_lq.setVisibility(View.GONE);
					rw_jl.setText("完成");
				}
				if (taskstates[position] == 2) {
					rw_jl.setVisibility(View.VISIBLE);
					rw_lq.setVisibility(View.GONE);
					rw_jl.setText("进行中");
				}

				if (taskstates[position] == 3) {
					rw_jl.setVisibility(View.GONE);
					rw_lq.setVisibility(View.VISIBLE);
				}
			}
			// Tapping the claim image needs a network connection.
			rw_lq.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Tools.isNetWork(con)) {

						TimeData.getInstance().taskinfo=null;
						
						
						if (TimeData.getInstance().taskinfo == null) {

							// With a client, the claim is sent for this game and 1-based row (row
							// 0 sends 1), and the row's views are kept for the reply in message 48
							// or 49.
							if(TimeData.getInstance().androidclient!=null){	
								TimeData.getInstance().androidclient
										.ComTask((int) gm.getId(), position + 1);
								rw_lq_g = rw_lq;
								rw_jl_g = rw_jl;
							}else{
								// Without a client, this tap only creates it and opens the
								// connection; the claim goes out on a later tap.
								TimeData.getInstance().androidclient = new SocketClient();
								TimeData.getInstance().androidclient.connect(1);
							}
						} else {
							sendHandlerMessage2(1);
						}

					} else {
						Toast toast = Toast.makeText(con, "请连接网络!",
								Toast.LENGTH_SHORT);
						toast.show();

					}

				}
			});
			// Redraws keep the selection from isjilu, which onCreate resets to 0, so the first row
			// starts selected.
			if (position == TimeData.getInstance().isjilu) {

				rw_ll.setBackgroundResource(R.drawable.task_rw_1);
				rw_rr.setTextColor(Color.WHITE);
				xuhao.setTextColor(Color.WHITE);
			} else {
				rw_ll.setBackgroundResource(R.drawable.task_rw_2);
				rw_rr.setTextColor(getResources().getColor(R.color.task_kf));
				xuhao.setTextColor(getResources().getColor(R.color.task_kf));
			}
			if (rw_rr.getText().equals("五星好评")) {
				Accept = tasks.get(position).getState();
			}
			// The selected row's detail text is also shown in the detail box as the row is drawn.
			detailed[position] = tasks.get(position).getInfo();
			if (position == TimeData.getInstance().isjilu) {
				textdetailed.setText(detailed[position]);
			}
			// A row drawn again (measuring, layout, notifyDataSetChanged) replaces its earlier view,
			// so the lists keep one view per position, the one on screen.
			if (rw_lls.size() > position) {
				rw_lls.set(position, rw_ll);
				rw_rrs.set(position, rw_rr);
				rw_xuhaos.set(position, xuhao);
			} else {
				rw_lls.add(rw_ll);
				rw_rrs.add(rw_rr);
				rw_xuhaos.add(xuhao);
			}
			// Row numbers are written as Chinese numerals by position; positions past 5 fall to
			// the default and show 一.
			switch (position) {
			case 0:
				xuhao.setText("一");
				break;
			case 1:
				xuhao.setText("二");
				break;
			case 2:
				xuhao.setText("三");
				break;
			case 3:
				xuhao.setText("四");
				break;
			case 4:
				xuhao.setText("五");
				break;
			case 5:
				xuhao.setText("六");
				break;
			default:
				xuhao.setText("一");
				break;
			}

			return view;
		}

		@Override
		public int getCount() {
			return this.tasks.size();
		}

		@Override
		public Object getItem(int position) {
			return tasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.th_return_two:
			finish();

			break;
		case R.id.task_panduan:

			// Launchable means a launcher activity of gamepackage was found.
			if (canStartApp(this, gamepackage)) {
				System.out.println("temtaskid:" + temTaskid);
				if (Tools.isNetWork(con)) {
					// The task start is reported only with a network connection; with no client,
					// one is created and connected and the report is sent right after.
					if(TimeData.getInstance().androidclient!=null)	
						TimeData.getInstance().androidclient.addTaskInfo((int)gm.getId(), temTaskid);
					else{
						TimeData.getInstance().androidclient = new SocketClient();
						TimeData.getInstance().androidclient.connect(1);
						TimeData.getInstance().androidclient.addTaskInfo((int)gm.getId(), temTaskid);
					}
				}
				// The game starts whether or not the report was sent.
				startApp(MTaskHallActivity.this, gamepackage);

			} else {
				// Without the game, page index 2 is set on gm before the download starts.
				gm.setPageindex(2);
				startDownLoad(gm);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the first launcher activity whose package equals pack_name, which must not be null,
	 * and starts it as a new task; returns false when none is found, e.g. for a package that is
	 * not installed.
	 */
	public boolean startApp(Context context, String pack_name) {
		boolean result = false;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

		String className = null;
		for (ResolveInfo info : apps) {
			if (pack_name.equals(info.activityInfo.packageName)) {
				className = info.activityInfo.name;
				break;
			}
		}
		// An empty or missing class name leaves result false and starts nothing.
		if (className != null && className.length() > 0) {
			mainIntent.setComponent(new ComponentName(pack_name, className));
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			context.startActivity(mainIntent);
			result = true;
		}
		return result;
	}

	/**
	 * Same lookup as startApp but starts nothing; true only when a launcher activity with a
	 * non-empty name exists for pack_name.
	 */
	public boolean canStartApp(Context context, String pack_name) {
		boolean result = false;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

		String className = null;
		for (ResolveInfo info : apps) {
			if (pack_name.equals(info.activityInfo.packageName)) {
				className = info.activityInfo.name;
				break;
			}
		}
		if (className != null && className.length() > 0) {
			mainIntent.setComponent(new ComponentName(pack_name, className));
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			result = true;
		}
		return result;
	}

}
