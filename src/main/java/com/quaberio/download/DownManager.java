/*
 * Lists the games that are currently downloading and passes download-progress broadcasts on to the
 * download service. onCreate registers a receiver for the progress action, copies the values of
 * the shared TimeData download map into gmlist, and binds that list through MGameAdapter. The
 * adapter fills each row through a cached ViewHolder and takes each icon from the item, from a
 * bitmap read by Tools, or from an asynchronous load. MyReceiver answers each broadcast by posting
 * START_DOWNLOAD to downService's static handler. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package com.quaberio.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaberio.alarm.AsynImageLoader;
import com.quaberio.alarm.R;
import com.quaberio.alarm.TimeData;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownManager extends Activity  implements XListView.IXListViewListener{
	public Context con;
	public List<GameManagement> gmlist = new ArrayList<GameManagement>();
	private XListView listView;
	/**
	 * Holds null until onCreate runs, and getBitmap passes whatever it holds to AsynImageLoader,
	 * so icon loads expect an activity to have been created first.
	 */
	public static Handler handler;
	public MGameAdapter downAdapter;
    /**
     * Replaced as a whole by the map carried in a what == 0 message on this activity's handler.
     */
    public Map<String,GameManagement> downgm2 = new HashMap<String,GameManagement>();
    /**
     * Decoded once in onCreate and passed to every loadBitmap call as the bitmap to use by
     * default.
     */
    static Bitmap defaulIcon;
	MyReceiver   receiver; // 自定义一个接收消息的广播接收器
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		this.setContentView(R.layout.downmanager);
		//注册广播接收器
		  receiver = new MyReceiver();
		  IntentFilter filter = new IntentFilter();
		  filter.addAction("android.intent.action.test");
		  // The action string must match the one downService broadcasts, or MyReceiver never
		  // fires; onDestroy undoes this registration.
		  registerReceiver(receiver, filter);
		System.out.println("dowmanager");
		defaulIcon = BitmapFactory.decodeResource(getResources(), R.drawable.auto_serial_image_bg);
		this.handler = createHandler();
		// Taken once as a snapshot: nothing in this class adds to gmlist again, so later changes
		// to the shared map don't show until the activity is recreated.
		Collection<GameManagement> collection  = TimeData.getInstance().downgm.values();
		Iterator<GameManagement> iterator = collection.iterator();
		System.out.println("map:" + TimeData.getInstance().downgm.size());
		gmlist.removeAll(gmlist);
		while (iterator.hasNext()) {
			GameManagement gm = iterator.next();
			gmlist.add(gm);
		}
		System.out.println("size:" + gmlist.size());
		downAdapter = new MGameAdapter(con, R.layout.show_mgame, gmlist);
		listView  = (XListView) this.findViewById(android.R.id.list);
		// Both pull gestures are switched off, which is why onRefresh and onLoadMore can stay
		// empty.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setXListViewListener(this);
		listView.setAdapter(downAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	 /**
	  * A picurl that doesn't start with "http" is treated as relative and prefixed with the
	  * server, so "img/a.png" becomes server + "img/a.png"; the full URL goes only into the view's
	  * tag, since loadBitmap receives just the view and the default icon.
	  */
	 public static void getBitmap (String picurl,ImageView imageView){
			//加载图标
			if(!picurl.startsWith("http")){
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
	 * Built in onCreate on the main thread, so its messages run on the UI thread.
	 */
	private Handler createHandler() {
		Handler updateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {			
				case 0:
					downgm2 = (Map<String,GameManagement>)msg.obj;
					System.out.println("downgm2:" + downgm2.size());
			  
					break;		

				}
			}
		};
		return updateHandler;
	}
	/**
	 * Keeps its own items reference, which is the gmlist object at construction; getCount and
	 * getItem read it, so setItems changes what is shown without touching the superclass's list.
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

		public int getCount() {

			return items.size();
		}

		public List<GameManagement> getItems() {
			return items;
		}

		public void setItems(List<GameManagement> items) {
			this.items = items;
		}

		public GameManagement getItem(int index) {
			return items.get(index);

		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView when given one and reads the ViewHolder from its tag; only a fresh
		 * view pays for inflation and findViewById lookups.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Assign the view we are converting to a local variable
			View v = convertView;
			ViewHolder holder;
			// First check to see if the view is null. if so we have to inflate
			// it. to inflate it basically means to render the XML into the
			// actual view
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.show_mgame, null);
				// Set up the ViewHolder
				holder = new ViewHolder();
				holder.gamename = (TextView) v.findViewById(R.id.kf_gamename);
				holder.banben = (TextView) v.findViewById(R.id.banben);
				holder.kouhao = (TextView) v.findViewById(R.id.jieshao);
				holder.downicon = (ImageButton)v.findViewById(R.id.down);
				holder.caozuo = (TextView) v.findViewById(R.id.caozuo);
				holder.gameicon = (ImageView) v.findViewById(R.id.kf_gameicon);
				holder.bar = (ProgressBar) v.findViewById(R.id.proo);

				// Cache the view holder within the view for future lookup
				v.setTag(holder);
			} else
				// Get the view holder back out of the view
				holder = (ViewHolder) v.getTag();

			// Get the data item for the given position in our list that
			// corresponds to this view
			if (items.size() > 0) {
				GameManagement task = items.get(position);
				holder.gamename.setText(task.getTitle());

						holder.gamename.setTag(task.getUrl());


						// Icons come first from the bitmap cached on the item, then from the file
						// Tools names after picurl, and only if both are missing from an
						// asynchronous load.
						if(task.getGameicon() != null){
							holder.gameicon.setImageBitmap(task.getGameicon());
						}else{
							String imagename = Tools
									.getImageName(task.getPicurl());
							Bitmap tembitmap = Tools.ReadBitmap(imagename);
							if (tembitmap == null) {
								getBitmap(task.getPicurl(), holder.gameicon);
							} else {
								// Caching the file bitmap on the task means later scrolls past
								// this row skip the disk read.
								task.setGameicon(tembitmap);
								// Copies the bitmap into kaifulist only when that list has an
								// entry at the same position with a gamename equal to this title,
								// e.g. position 2 needs size of at least 3 and a matching name.
								if(TimeData.getInstance().kaifulist.size() > position && task.getTitle().equals(TimeData.getInstance().kaifulist.get(position).getGamename())){
									TimeData.getInstance().kaifulist.get(position).setGameicon(tembitmap);
								}
								holder.gameicon.setImageBitmap(tembitmap);
							}
						}	
				//加载按钮
						
						holder.caozuo.setTag(task.getUrl());
						// A second keyed tag lets caozuo carry the package name alongside the URL
						// held in its plain tag.
						holder.caozuo.setTag(R.id.packname, task.getPackname());
						
						holder.bar.setVisibility(ProgressBar.GONE);
						holder.bar.setTag(task.getUrl());


						
						// Both listeners wrap caozuo, so a tap on either the text or the image
						// button reads caozuo's text and URL tag.
						holder.caozuo.setOnClickListener(new DownClick(holder.caozuo));
						holder.downicon.setOnClickListener(new DownClick(holder.caozuo));
						
				
			}

			// Return the completed view to render on screen
			return v;
		}

	}

	public class DownClick implements View.OnClickListener {
		TextView view;

		public DownClick(TextView v) {
			view = v;

		}

		public void onClick(View v) {
			String title = view.getText().toString();		
			String url = view.getTag().toString();
		}
	}
	

	/**
	 * Holds one row's looked-up child views so getView finds them once per inflated view.
	 */
	private class ViewHolder {
		public TextView banben;
		public TextView gamename;
		public TextView kouhao;
		public TextView caozuo;
		public ImageView gameicon;
		public ImageButton downicon;
		public ProgressBar bar;
		
	}
	  /**
     * 继承BroadcastReceiver抽象类，实现onReceive方法，
     * 通过这个方法，实现自己的逻辑
     *
     */
    public class MyReceiver extends BroadcastReceiver{
            /*构造函数*/
            public MyReceiver(){
                    System.out.println("MyReceiver");
            }
            @Override
            public void onReceive(Context context, Intent intent) {
                    System.out.println("OnReceiver");
                    // The percentage extra is only logged; the message sent on carries nothing but
                    // START_DOWNLOAD.
                    int progress = intent.getExtras().getInt("download");
                    System.out.println("aa:"+progress);
                    // sendmessage drops this message with a log line if the service has not
                    // created its handler.
                    Message msg = new Message();
					msg.what = downService.START_DOWNLOAD;
					downService.sendmessage(msg);
            }                
    }
    @Override
    public void onRefresh() {
    	
    }
    @Override
    public void onLoadMore() {
    	
    }
}
