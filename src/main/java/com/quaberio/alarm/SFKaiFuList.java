/*
 * Shows a scrollable list of game server openings taken from the shared TimeData singleton's
 * sfkflist, copied into the local tasks list that backs the adapter. onCreate first builds the
 * list from whatever sfkflist already holds, then asks the network client for the list. Message 5
 * on the static handler recopies sfkflist, refreshes the adapter and ends the load-more state. Row
 * icons come from the item itself, then a local file, then an asynchronous download that is given
 * the same handler.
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

public class SFKaiFuList  extends Activity implements   XListView.IXListViewListener{
	private XListView listView;
	MessageAdapter gameAdapter;
	private List<KaiFuMessage> tasks=new ArrayList<KaiFuMessage>();
	Context con;
	public static Bitmap defaulIcon;
	@Override
	protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kflay1);
        con=this;
        // Decoded on each onCreate and kept static so getBitmap can show it as the placeholder
        // while a download runs.
        defaulIcon=BitmapFactory.decodeResource(getResources(), R.drawable.auto_serial_image_bg);
        // The handler is created before getKFList and the network request, so it already exists by
        // the time anything can post to it; it is static so getBitmap can reach it without an
        // instance.
        handler=createHandler();
        // Filling the list from cached data first means rows can appear before any network request
        // is made.
        getKFList();
        if(Tools.isNetWork(this)){
        	TimeData.getInstance().androidclient.getSFKaiFuList();
        }else{
			Toast toast=Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	public void getKFList(){
		System.out.println("init kf list!");
		// The list is emptied in place rather than replaced, because the adapter holds this same
		// list object.
		tasks.removeAll(tasks);
		for(int i=0;i<TimeData.getInstance().sfkflist.size();i++){
			tasks.add(TimeData.getInstance().sfkflist.get(i));
		}
		listView=(XListView)findViewById(R.id.kflist);
		gameAdapter=new MessageAdapter(this, R.layout.show_kf, tasks);
		// Once TimeData reports the list as over, the load-more footer is turned off.
		if(TimeData.getInstance().issflistover){
			listView.setPullLoadEnable(false);
		}else{
			listView.setPullLoadEnable(true);
		}
		// Pull-to-refresh stays off, which is why onRefresh does nothing.
		listView.setPullRefreshEnable(false);
		listView.setAdapter(gameAdapter);
		listView.setXListViewListener(this);
	}
	
	public Handler createHandler(){
		Handler handler=new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch(msg.what){
					case 5:
						// Only what == 5 is handled; the in-place copy lets gameAdapter see the
						// new rows without being rebuilt.
						tasks.removeAll(tasks);
						for(int i=0;i<TimeData.getInstance().sfkflist.size();i++){
							tasks.add(TimeData.getInstance().sfkflist.get(i));
						}
						gameAdapter.notifyDataSetChanged();
						System.out.println("sfkaifu 5555555");
						if(TimeData.getInstance().issflistover){
							listView.setPullLoadEnable(false);
						}else{
							listView.setPullLoadEnable(true);
						}
						// Ends the footer's loading state started by onLoadMore.
						listView.stopLoadMore();
						
				}
			}
		};
		return handler;
	}
	public static Handler handler;
	public static void getBitmap(String picurl,ImageView imageView){
		// A relative path is joined straight onto the server string with no separator added, so
		// "/img/a.png" becomes server + "/img/a.png".
		if(!picurl.startsWith("http")){
			StringBuffer stringb=new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl=stringb.toString();
		}
		// The resolved URL travels on the view's tag; the loader is handed only the view and the
		// placeholder.
		imageView.setTag(picurl);
		AsynImageLoader mImageAsynLoader=new AsynImageLoader(handler);
		mImageAsynLoader.loadBitmap(imageView, defaulIcon);
	}
	/**
	 * Keeps its own reference to the list it was given, and getCount and getItem read that list
	 * directly.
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
			// Recycled rows are reused and only a fresh row is inflated.
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_kf, null);
			}
			KaiFuMessage task = items.get(position);

			TextView gamename=(TextView)itemView.findViewById(R.id.kf_gamename);
			gamename.setText(task.getGamename());
			TextView kftime = (TextView) itemView.findViewById(R.id.kf_kftime);
			
			StringBuilder stringBuilder=new StringBuilder();
			stringBuilder.append("开服时间:");
			Date date=new Date();
			// kftime is in seconds; multiplying by 1000L as a long avoids int overflow, since
			// 1,700,000,000 × 1000 exceeds the int range.
			date.setTime(task.getKftime()*1000L);
			String zhou=Tools.DateToWeek(date);
			Date today=new Date();
			// The lenient Date constructor rolls day + 1 into the next month or year, so 31 Jan
			// gives 1 Feb.
			Date tomorrow=new Date(today.getYear(), today.getMonth(), today.getDate()+1);
			SimpleDateFormat format;
			// The today/tomorrow test compares calendar fields in the device's default zone, while
			// the printed time is formatted in GMT+8.
			if(date.getYear()==today.getYear() && date.getMonth()==today.getMonth()&& date.getDate()==today.getDate()){
				format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	            stringBuilder.append("今日");
	            stringBuilder.append(format.format(date));
	            stringBuilder.append(" "+zhou);
			}else if(date.getYear()==tomorrow.getYear() && date.getMonth()==tomorrow.getMonth()&& date.getDate()==tomorrow.getDate()){
				format = new SimpleDateFormat("HH:mm");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	            stringBuilder.append("明日");
	            stringBuilder.append(format.format(date));
	            stringBuilder.append(" "+zhou);
			}else{
				// Dates other than today or tomorrow show only the date and the weekday, with no
				// time.
				format = new SimpleDateFormat("yyyy-MM-dd");
				format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				stringBuilder.append(format.format(date));
	            stringBuilder.append(" "+zhou);
			}
			kftime.setText(stringBuilder.toString());
			
			TextView interestnum=(TextView)itemView.findViewById(R.id.kf_interestnum);
			interestnum.setText(task.getPreparenum()+"人准备玩");
			ImageView gameicon=(ImageView)itemView.findViewById(R.id.kf_gameicon);
			
			ImageView firsttip=(ImageView)itemView.findViewById(R.id.kf_firsttip);
			firsttip.setVisibility(View.VISIBLE);
			// An icon already held on the item is used directly, with no file read or download.
			if(task.getGameicon()!=null){
				gameicon.setBackgroundDrawable(new BitmapDrawable(task.getGameicon()));
			}else{
				// try the locally cached icon first, otherwise download it
				String imagename=Tools.getImageName(task.getPicurl());
				Bitmap tembitmap=Tools.ReadBitmap(imagename);
				if(tembitmap!=null){
					// Storing the bitmap on the item lets later binds of this row skip the file
					// read.
					task.setGameicon(tembitmap);
					TimeData.getInstance().sfkflist.get(position).setGameicon(tembitmap);
					gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
				}else{
					// Falls back to the asynchronous download, which shows defaulIcon until it
					// finishes.
					SFKaiFuList.getBitmap(task.getPicurl(), gameicon);
				}
			}
			
			ImageButton gotogamedes=(ImageButton)itemView.findViewById(R.id.gotogamedes);
			gotogamedes.setImageResource(R.drawable.detail_btn);
			// Both the detail button and the whole row open the same detail screen.
			gotogamedes.setOnClickListener(new mButtonListener(task,task.getGamename()));
			itemView.setOnClickListener(new mButtonListener(task,task.getGamename()));
			// Keeping the button unfocusable lets the row itself still receive clicks inside the
			// list.
			gotogamedes.setFocusable(false);
			return itemView;
		}
	}
	
	@Override
	public void onRefresh(){
		
	}

	@Override
	public void onLoadMore() {
		if(Tools.isNetWork(con)){
			// Passes the number of entries already held; the new page is applied later when the
			// handler receives message 5.
			TimeData.getInstance().androidclient.updataSFMessage(TimeData.getInstance().sfkflist.size());
		}else{
			Toast toast=Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
			if(listView!=null){
				// Without a network the footer is stopped here, since no request is made.
				listView.stopLoadMore();
			}
		}		
	}
	
	/**
	 * Only the name is kept; a click opens KaiFuMainActivity with it as the "name" extra.
	 */
	public class mButtonListener implements View.OnClickListener{
		  YouXikfActivity kfactivity;
		  private String name;
		  private int index;
		  public mButtonListener(KaiFuMessage kfm,String name){
			   this.name=name; 
		  }
		  public mButtonListener(String name){
		   this.name=name;  
		  }
		  @Override
		  public void onClick(View v) { 
			  if(Tools.isNetWork(con)){
				  Intent intent=new Intent();
				  intent.putExtra("name", name);
				  intent.setClass(SFKaiFuList.this, KaiFuMainActivity.class);
				  con.startActivity(intent);
				  // The interest count is reported only after the detail screen has been started.
				  TimeData.getInstance().androidclient.addInterestNum(name);
			  }else{
				  Toast toast=Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
				  toast.show();
			  }
		  }
	}
}
