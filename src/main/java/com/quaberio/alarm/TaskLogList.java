/*
 * Shows the shared coin log in TimeData's loglist as an XListView with load-more paging and no
 * pull-to-refresh. onCreate sets the static placeholder and handler and binds TaskLogAdapter to
 * loglist. When online with a client, it then empties loglist and requests offset 0. Later pages
 * use loglist.size() as the offset. Handler messages 1 and 5 redraw and set the footer, message 7
 * clears and reloads from offset 0, and each row shows a text chosen by the log type plus a GMT+8
 * date and time.
 */
package com.quaberio.alarm;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.dto.KaiFuMessage;
import com.quaberio.model.TaskCoinLog;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TaskLogList extends Activity implements XListView.IXListViewListener {
	public static Bitmap defaulIcon;

	public static Handler handler;

	Context con;

	private XListView listView;

	TaskLogAdapter logAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tasklay3);
		con = this;

		defaulIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.auto_serial_image_bg);
		handler = createHandler();
		initList();

		if (Tools.isNetWork(this)) {
			if (TimeData.getInstance().androidclient != null) {
				// removeAll with the list itself empties it, so the size used as the next offset
				// starts again from 0.
				TimeData.getInstance().loglist.removeAll(TimeData.getInstance().loglist);
				TimeData.getInstance().androidclient.getTaskLog(0);
			}

		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	public void initList() {
		System.out.println("init log list!");

		listView = (XListView) findViewById(R.id.taskloglist);
		logAdapter = new TaskLogAdapter(this, R.layout.show_tasklog, TimeData.getInstance().loglist);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(logAdapter);
		listView.setXListViewListener(this);
	}

	public Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// msg.obj must be a Boolean, because unboxing null or casting another type
					// throws; unlike message 5, this case does not call stopLoadMore.
					boolean isover = (Boolean) (msg.obj);

					if (isover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}

					logAdapter.notifyDataSetChanged();

					break;
				case 5:
					System.out.println("kaifu 5555555");

					// The footer here follows TimeData's isgmover, the same flag TaskList reads.
					if (TimeData.getInstance().isgmover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}

					logAdapter.notifyDataSetChanged();
					listView.stopLoadMore();
					break;
				case 7:
					// Emptying the list first makes its size 0, matching the offset 0 requested
					// next.
					TimeData.getInstance().loglist.removeAll(TimeData.getInstance().loglist);
					TimeData.getInstance().androidclient.getTaskLog(0);
					break;

				default:
					break;
				}
			}
		};
		return handler;
	}

	/**
	 * Holds a row's two text views; getView stores it as the row's tag so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		public TextView title;
		public TextView time;

	}

	public class TaskLogAdapter extends ArrayAdapter<TaskCoinLog> {
		private List<TaskCoinLog> items;
		private final Context context;

		public TaskLogAdapter(Context context, int textViewResourceId, List<TaskCoinLog> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
			System.out.println("new adapter!");
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<TaskCoinLog> getItems() {
			return items;
		}

		public void setItems(List<TaskCoinLog> items) {
			this.items = items;
		}

		@Override
		public TaskCoinLog getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder;
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.show_tasklog, null);

				holder = new ViewHolder();
				holder.title = (TextView) itemView.findViewById(R.id.log_title);
				holder.time = (TextView) itemView.findViewById(R.id.log_time);

				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}

			final TaskCoinLog task = items.get(position);
			// Type 2 shows the free-draw text with the coin amount; type 3 puts getGamename()
			// where the amount spent goes; any other type is shown as a completed task named by
			// getGamename().
			if(task.getType()==2){
				holder.title.setText("通过免费抽奖，获得"+task.getCoin()+"熊猫币！");
			}else if(task.getType()==3){
				holder.title.setText("花费"+task.getGamename()+"金币抽奖，获得"+task.getCoin()+"熊猫币！");
			}else{
				holder.title.setText("完成"+task.getGamename()+"任务，获得"+task.getCoin()+"熊猫币！");
			}
			
			
			// Example: a time of 86400 seconds becomes 86400000 ms and shows as 1970-01-02 08:00,
			// since the format is fixed to GMT+8.
			Date date = new Date(task.getTime() * 1000l);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			holder.time.setText(format.format(date));
			return itemView;
		}
	}

	/**
	 * Builds the full URL as TaskList.getBitmap does and hands the view to AsynImageLoader with
	 * this class's static handler and placeholder.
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
	 * With a network, opens KaiFuMainActivity carrying "name" and passes the name to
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
				intent.putExtra("name", this.name);
				intent.setClass(TaskLogList.this, KaiFuMainActivity.class);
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

	/**
	 * The paging offset is loglist.size(): after a first page of 10 entries, the next request is
	 * getTaskLog(10).
	 */
	@Override
	public void onLoadMore() {
		// As in onCreate, no request is made without a client; the footer is then stopped below.
		if (Tools.isNetWork(con) && TimeData.getInstance().androidclient != null) {
			TimeData.getInstance().androidclient.getTaskLog(TimeData.getInstance().loglist.size());
		} else {
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
			if (listView != null) {
				listView.stopLoadMore();
			}
		}
	}

}
