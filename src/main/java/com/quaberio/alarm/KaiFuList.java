/*
 * Shows a scrollable list of KaiFuMessage entries copied from the shared TimeData singleton, and
 * reloads that list whenever the static handler receives a message with what 5. onCreate builds
 * the handler, fills the list at once from the cached TimeData.kaifulist, then requests page 0 if
 * a network is available. Scrolling to the end asks the client for more data. Tapping a row or its
 * button opens KaiFuMainActivity for that game name.
 */
package com.quaberio.alarm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.quaberio.dto.KaiFuMessage;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class KaiFuList extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * The adapter is given this exact list, so refreshes clear and refill it in place instead of
	 * replacing it, and notifyDataSetChanged then sees the new contents.
	 */
	private List<KaiFuMessage> tasks = new ArrayList<KaiFuMessage>();
	Context con;
	public static Bitmap defaulIcon;
	private XListView listView;
	public MessageAdapter gameAdapter;
	/**
	 * Static, so it is overwritten on each onCreate and always points at the most recently created
	 * instance's handler.
	 */
	public static Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.kflay1);
		con = this;
		defaulIcon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.auto_serial_image_bg);
		// The handler is built before the request below, so a what-5 message sent after that
		// request already has this instance's handler to reach.
		handler = createHandler();
		// Cached entries appear immediately, even when the network check below fails.
		getKFList();
		if (Tools.isNetWork(this)) {
			TimeData.getInstance().androidclient.getKaiFuList(0);
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void getKFList() {
		System.out.println("init kf list!");
		// removeAll(tasks) empties the list while keeping the same object, so the adapter's
		// reference stays valid.
		tasks.removeAll(tasks);
		for (int i = 0; i < TimeData.getInstance().kaifulist.size(); i++) {
			tasks.add(TimeData.getInstance().kaifulist.get(i));
		}
		listView = (XListView) findViewById(R.id.kflist);
		gameAdapter = new MessageAdapter(this, R.layout.show_kf, tasks);
		// Here the isqhover flag controls the load-more footer, while the handler uses
		// isshoukflistover for the same toggle.
		if (TimeData.getInstance().isqhover) {
			listView.setPullLoadEnable(false);
		} else {
			listView.setPullLoadEnable(true);
		}
		listView.setPullRefreshEnable(false);
		listView.setAdapter(gameAdapter);
		listView.setXListViewListener(this);
	}

	public class MessageAdapter extends ArrayAdapter<KaiFuMessage> {

		private List<KaiFuMessage> items;
		private final Context context;

		public MessageAdapter(Context context, int textViewResourceId,
				List<KaiFuMessage> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;

		}

		/**
		 * The count, item and view methods read items, which setItems can swap to another list,
		 * rather than the list held by ArrayAdapter itself.
		 */
		public int getCount() {
			return items.size();
		}

		public List<KaiFuMessage> getItems() {
			return items;
		}

		public void setItems(List<KaiFuMessage> items) {
			this.items = items;
		}

		public KaiFuMessage getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			// A recycled row view is reused, and a new one is inflated only when none is passed
			// in.
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_kf, null);
			}
			KaiFuMessage task = items.get(position);
			TextView gamename = (TextView) itemView
					.findViewById(R.id.kf_gamename);
			gamename.setText(task.getGamename());
			TextView kftime = (TextView) itemView
					.findViewById(R.id.kf_kftime);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("开服时间:");

			// kftime is given in seconds
			Date date = new Date();
			// The L suffix makes the product a long value. For example, 1700000000 seconds times
			// an int 1000 would overflow an int.
			date.setTime(task.getKftime() * 1000L);
			String zhou = Tools.DateToWeek(date);
			Date today = new Date();
			// This is the next day at local midnight. Date normalises a day past the month's end,
			// so the 31st plus one rolls over to the 1st of the next month.
			Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
			// The today and tomorrow tests use the device's time zone through getYear, getMonth
			// and getDate, while the text below is formatted in GMT+8.
			if (date.getYear() == today.getYear()
					&& date.getMonth() == today.getMonth()
					&& date.getDate() == today.getDate()) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append("今日");
				stringBuilder.append(sdf.format(date));
				stringBuilder.append(" " + zhou);

			} else if (date.getYear() == tomorrow.getYear()
					&& date.getMonth() == tomorrow.getMonth()
					&& date.getDate() == tomorrow.getDate()) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append("明日");
				stringBuilder.append(sdf.format(date));
				stringBuilder.append(" " + zhou);

			} else {

				// Days other than today and tomorrow show only the date, with no time of day.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append(sdf.format(date));
				stringBuilder.append(" " + zhou);
			}

			kftime.setText(stringBuilder.toString());

			TextView interestnum = (TextView) itemView
					.findViewById(R.id.kf_interestnum);
			interestnum.setText(task.getPreparenum() + "人准备玩");
			ImageView gameicon = (ImageView) itemView
					.findViewById(R.id.kf_gameicon);
			setListImage(gameicon, task.getPicurl());

			ImageButton gotogamedes = (ImageButton) itemView
					.findViewById(R.id.gotogamedes);
			gotogamedes.setImageResource(R.drawable.detail_btn);
			// The row and its button get separate listeners that carry the same name.
			gotogamedes.setOnClickListener(new mButtonListener(task, task
					.getGamename()));

			itemView.setOnClickListener(new mButtonListener(task,
					task.getGamename()));
			// If the button could take focus inside a list row, it would stop the row itself from
			// receiving clicks.
			gotogamedes.setFocusable(false);

			return itemView;
		}
	}

	public class mButtonListener implements View.OnClickListener {
		private int index;
		YouXikfActivity kfactivity;
		private String name;

		/**
		 * Only the name is kept; the KaiFuMessage argument is not stored.
		 */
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
				intent.setClass(KaiFuList.this, KaiFuMainActivity.class);
				con.startActivity(intent);
				// The interest call runs only after the detail screen has been started, and never
				// when offline.
				TimeData.getInstance().androidclient.addInterestNum(name);
			} else {
				Toast toast = Toast.makeText(con, "请连接网络!",Toast.LENGTH_SHORT);
				toast.show();

			}
		}
	}

	public Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only what 5 is handled; any other code is ignored.
				switch (msg.what) {
				case 5:
					tasks.removeAll(tasks);
					for (int i = 0; i < TimeData.getInstance().kaifulist.size(); i++) {
						tasks.add(TimeData.getInstance().kaifulist.get(i));
					}
					gameAdapter.notifyDataSetChanged();
					System.out.println("kaifu 5555555");
					if (TimeData.getInstance().isshoukflistover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}

					// This ends the footer's loading state after each refill.
					listView.stopLoadMore();
					break;
				}
			}
		};
		return handler;
	}

	public void onRefresh() {
	}

	/**
	 * The sizes of yeyoulist and shouyoulist are passed as the current counts, along with the
	 * value 2.
	 */
	public void onLoadMore() {
		if (Tools.isNetWork(con)) {
			TimeData.getInstance().androidclient.updataGameMessage(
					TimeData.getInstance().yeyoulist.size(),
					TimeData.getInstance().shouyoulist.size(), 2);
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!",
					Toast.LENGTH_SHORT);
			toast.show();
			// When offline, loading stops so the footer does not keep waiting. listView is null
			// until getKFList has run.
			if (listView != null) {
				listView.stopLoadMore();
			}
		}
	}

}
