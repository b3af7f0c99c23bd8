/*
 * Lists the shared task records in TimeData's gmlist in an XListView with pull-to-load-more and no
 * pull-to-refresh. onCreate sets the static placeholder and handler, binds MGameAdapter directly
 * to gmlist, and asks the client for the first batch when a network is present. Message 5 on the
 * handler recomputes each task's display state, sorts gmlist in place, updates the load-more
 * footer from isgmover and redraws. Rows show name, size, version, date and icon, and a tap on a
 * row, its action text or its download icon opens MTaskHallActivity with the row's position.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.dto.KaiFuMessage;
import com.quaberio.model.GameManagement;
import com.quaberio.util.ComparatorByState;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TaskList extends Activity implements XListView.IXListViewListener {
	public static Bitmap defaulIcon;

	public static Handler handler;

	Context con;

	private XListView listView;

	MGameAdapter gameAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tasklay1);
		con = this;

		// defaulIcon and handler are static and are read by getBitmap during getView, so both are
		// set before initList attaches the adapter.
		defaulIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.auto_serial_image_bg);
		handler = createHandler();
		initList();
		// With no network only a toast appears, and the list shows whatever gmlist already holds.
		if (Tools.isNetWork(this)) {
			if (TimeData.getInstance().androidclient != null) {
				TimeData.getInstance().androidclient.getMGame();
			}

		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	public void initList() {
		System.out.println("init kf list!");
		listView = (XListView) findViewById(R.id.tasklist);
		// The adapter is given gmlist itself, so sorting or appending to gmlist followed by
		// notifyDataSetChanged is what changes the rows.
		gameAdapter = new MGameAdapter(this, R.layout.show_task, TimeData.getInstance().gmlist);
		// When isgmover is true the load-more footer is disabled; the same check is repeated after
		// each message 5.
		if (TimeData.getInstance().isgmover) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		listView.setPullRefreshEnable(false);
		listView.setAdapter(gameAdapter);
		listView.setXListViewListener(this);
	}

	public Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 5:
					// 根据下载/安装状态计算每个任务的显示状态
					for (GameManagement task : TimeData.getInstance().gmlist) {
						// Worked cases: states {0,0} give 1; {0,2} gives 2; {2,x} or {3,x} give 2;
						// {1,1} with the special task type gives 0 but {1,0} with it gives 2;
						// {1,x} of any other type gives 0; a first value outside 0 to 3 leaves 0.
						int state = 0;
						if (task.getStates()[0] == 0) {// 未下载
							if (task.getStates()[1] != 0) {
								state = 2;
							} else {
								state = 1;// 立即领取
							}
						} else if (task.getStates()[0] == 3 || task.getStates()[0] == 2) {// 已下载||下载中
							state = 2;
						} else if (task.getStates()[0] == 1) {// 已安装
							// equalsIgnoreCase ignores only letter case, so a type with extra
							// spaces takes the else branch and gets state 0.
							if ("试玩+签到".equalsIgnoreCase(task.getTasktype())) {
								if (task.getStates()[1] == 1) {
									state = 0;
								} else {
									state = 2;
								}
							} else {
								state = 0;
							}
						}
						System.out.println("state 0:" + task.getStates()[0] + " state1:" + task.getStates()[1] + " state＝" + state);
						task.setState(state);
					}
					ComparatorByState cs = new ComparatorByState();
					// Sorting in place reorders the same list the adapter shows, so row positions,
					// and the "index" sent on taps, follow the sorted order.
					Collections.sort(TimeData.getInstance().gmlist, cs);
					System.out.println("kaifu 5555555");

					if (TimeData.getInstance().isgmover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}

					gameAdapter.notifyDataSetChanged();
					// Ends the footer's loading state, which onLoadMore leaves running while a
					// request is out.
					listView.stopLoadMore();
					break;

				default:
					break;
				}
			}
		};
		return handler;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById; getView stores it as the
	 * row's tag.
	 */
	private class ViewHolder {
		public TextView gamename;
		public TextView gamesize;
		public TextView banben;
		public ImageView gameicon;
		public TextView tasktime;
		public TextView kouhao;
		public ImageButton downicon;
		public TextView caozuo;
		public TextView jindu;
		public ProgressBar bar;
	}

	public class MGameAdapter extends ArrayAdapter<GameManagement> {
		private List<GameManagement> items;
		private final Context context;

		public MGameAdapter(Context context, int textViewResourceId, List<GameManagement> items) {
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
			return position;
		}

		/**
		 * Reuses convertView and its ViewHolder when given one; the texts are rewritten on each
		 * call because a recycled row still holds the previous task's values.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder;
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.show_task, null);

				holder = new ViewHolder();
				holder.gamename = (TextView) itemView.findViewById(R.id.kf_gamename);
				holder.gamesize = (TextView) itemView.findViewById(R.id.kf_gamesize);
				holder.banben = (TextView) itemView.findViewById(R.id.banben);
				holder.tasktime = (TextView) itemView.findViewById(R.id.task_time);
				holder.kouhao = (TextView) itemView.findViewById(R.id.jieshao);
				holder.downicon = (ImageButton) itemView.findViewById(R.id.down);
				holder.caozuo = (TextView) itemView.findViewById(R.id.caozuo);
				holder.jindu = (TextView) itemView.findViewById(R.id.jindu);
				holder.gameicon = (ImageView) itemView.findViewById(R.id.kf_gameicon);

				holder.bar = (ProgressBar) itemView.findViewById(R.id.proo);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}

			
			// With an empty list the row is returned unfilled.
			if (items.size() > 0) {
				final GameManagement task = items.get(position);
				
				
				holder.gamename.setText(task.getTitle());
				holder.gamename.setTag(task.getUrl());
				// The trimmed size is written back to the task before the suffix check, so " 12.5
				// " shows as " 12.5M", while "30MB" shows as " 30MB".
				task.setSize(task.getSize().trim());
				if(task.getSize().endsWith("M")||task.getSize().endsWith("m")||task.getSize().endsWith("兆")||task.getSize().endsWith("MB")||task.getSize().endsWith("mb")){
					holder.gamesize.setText(" "+task.getSize());
				}else{
					holder.gamesize.setText(" "+task.getSize()+"M");
				}
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("最新版本:");
				// Example: "2.1" becomes "最新版本:V2.1", while "v2.1" is kept as given.
				if (!task.getVersioncode().startsWith("v") && !task.getVersioncode().startsWith("V")) {
					stringBuilder.append("V");
				}
				stringBuilder.append(task.getVersioncode());

				System.out.println("time:" + task.getTime());
				// getTime() is treated as seconds; multiplying by the long 1000l keeps the product
				// in long arithmetic before Date receives it as milliseconds.
				Date date = new Date(task.getTime() * 1000l);
				holder.banben.setText(stringBuilder.toString());

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// Dates are shown in GMT+8 whatever the device zone; a time of 0 shows as
				// 1970-01-01.
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				holder.tasktime.setText("更新时间:" + format.format(date));

				if (task.getGameicon() != null) {
					holder.gameicon.setBackgroundDrawable(new BitmapDrawable(task.getGameicon()));
				} else {
					// The icon read from disk is cached on the task, its entry in gmlist. Later
					// renders then skip the disk read.
					String imagename = Tools.getImageName(task.getPicurl());

					Bitmap tembitmap = Tools.ReadBitmap(imagename);
					if (tembitmap != null) {
						task.setGameicon(tembitmap);
						holder.gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
					} else {
						TaskList.getBitmap(task.getPicurl(), holder.gameicon);
					}
				}
				// Only state 1 shows the download icon and the coin text "+allcoin", and tags the
				// action text with the URL and package name; states 2 and 0 hide the icon.
				if (task.getState() == 1) {
					holder.caozuo.setTag(task.getUrl());// 下载地址
					holder.caozuo.setTag(R.id.packname, task.getPackname());// 包名
					holder.caozuo.setText("+" + task.getAllcoin());
					holder.downicon.setVisibility(View.VISIBLE);
				} else if (task.getState() == 2) {
					holder.downicon.setVisibility(View.GONE);
					holder.caozuo.setText("进行中");
				} else if (task.getState() == 0) {
					holder.downicon.setVisibility(View.GONE);
					holder.caozuo.setText("完成");
				}
				
				// All three listeners open MTaskHallActivity with the same "index"; position is
				// final so the listeners can capture it, and it is the index into gmlist at bind
				// time.
				holder.caozuo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.putExtra("index", position);
						intent.setClass(con, MTaskHallActivity.class);
						con.startActivity(intent);
						
					}
				});
				
				itemView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.putExtra("index", position);
						intent.setClass(con, MTaskHallActivity.class);
						con.startActivity(intent);
						
					}
				});
				
				holder.downicon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.putExtra("index", position);
						intent.setClass(con, MTaskHallActivity.class);
						con.startActivity(intent);
						
					}
				});

			}

			return itemView;
		}
	}

	/**
	 * Builds the URL the same way as ShowBigImage.getBitmap2, but starts AsynImageLoader with this
	 * class's static handler and placeholder, so onCreate must have run first.
	 */
	public static void getBitmap(String picurl, ImageView img) {
		if (!picurl.startsWith("http")) {
			StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl = stringb.toString();
		}
		img.setTag(picurl);
		AsynImageLoader mImageAsynLoader = new AsynImageLoader(handler);
		mImageAsynLoader.loadBitmap(img, defaulIcon);
	}

	/**
	 * With a network, opens KaiFuMainActivity with the given name and reports that name through
	 * addInterestNum; without one, only a toast is shown.
	 */
	public class mButtonListener implements View.OnClickListener {
		private int index;
		private String name;
		YouXikfActivity kfactivity;

		public mButtonListener(KaiFuMessage kfm, String name) {
			this.name = name;
		}

		public mButtonListener(String name) {
			this.name = name;
		}

		public void onClick(View v) {
			if (Tools.isNetWork(con)) {
				Intent intent = new Intent();
				intent.putExtra("name", name);
				intent.setClass(TaskList.this, KaiFuMainActivity.class);
				con.startActivity(intent);
				TimeData.getInstance().androidclient.addInterestNum(name);
			} else {
				Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();

			}

		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// As in onCreate, no request is made without a client.
		if (Tools.isNetWork(con) && TimeData.getInstance().androidclient != null) {
			// The size of gmlist is passed as the offset of the next page.
			TimeData.getInstance().androidclient.UpdateMGame(TimeData.getInstance().gmlist.size());
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
			// When offline or without a client, the footer is stopped here, because no handler
			// message will arrive to stop it.
			if (listView != null) {
				listView.stopLoadMore();
			}
		}
	}

}
