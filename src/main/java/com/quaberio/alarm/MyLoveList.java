/*
 * Shows the user's followed games in an XListView and lets each row open a detail screen, start a
 * download or registration page, or drop the follow together with its alarm. Follows are read from
 * DBHelper into TimeData's shared singleton, then copied into mylovetasks, the same list object
 * the adapter wraps. Each reload empties and refills that list in place and calls
 * notifyDataSetChanged. Reloads happen in getMyList from onCreate, in onResume, and when the
 * static handler receives message 1. Removing a follow deletes the database row, cancels the
 * broadcast alarm whose request code is the row id, and removes that index from both lists.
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
import com.quaberio.dto.GameInfo;
import com.quaberio.dto.KaiFuMessage;
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MyLoveList extends Activity implements XListView.IXListViewListener{
    private XListView listView;
    /**
     * The single list object MyLoveAdapter keeps as its items; it must be cleared and refilled
     * rather than replaced, or the adapter would keep showing the old list.
     */
    private List<GameDes> mylovetasks = new ArrayList<GameDes>();
    private MyLoveAdapter myloveAdapter;
    /**
     * Static helper created by whichever of getMyList, onResume or the handler runs first, and
     * kept across instances of this activity.
     */
    public static DBHelper mylovedb;
    /**
     * Placeholder given to AsynImageLoader while a remote icon loads; it is null until onCreate
     * has run.
     */
    public static Bitmap defaulIcon=null;
    /**
     * Set in onCreate and static so the static getBitmap can pass it to AsynImageLoader, and so
     * any code can send message 1 to reload the follow list.
     */
    public static Handler handler=null;
    Context con;
    MessageAdapter gameAdapter;
    /**
     * Fetched from the system on first use in delKfNotice and reused after that.
     */
    AlarmManager alarm=null;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con=this;
        setContentView(R.layout.kflay2);
        defaulIcon = BitmapFactory.decodeResource(getResources(), R.drawable.auto_serial_image_bg);
        handler=this.createHandler();
        // defaulIcon and handler are set before this call. getMyList creates myloveAdapter, which
        // onResume uses; onCreate always runs before onResume, so the adapter exists there.
        getMyList();
        Tools.isNetWork(this);
    }
    protected void onResume() {
        super.onResume();
        if (mylovedb == null) {
        	mylovedb = new DBHelper(con);
    		mylovedb.establishDb();
    	}
        // mylovetasks, which the adapter shows, is refilled with TimeData's list, so the rows are
        // the current follows whenever the list comes into view.
        TimeData.getInstance().mylovelist=mylovedb.findMyloveAll();
        TimeData.getInstance().timetasks=mylovedb.findAll();
        mylovetasks.clear();
        mylovetasks.addAll(TimeData.getInstance().mylovelist);
        myloveAdapter.notifyDataSetChanged();
	   
    }
    /**
     * Unlike onResume, establishDb runs here even when the helper already exists. Both pull
     * gestures are switched off, so this list only changes through reloads and deletes.
     */
    public void getMyList() {
        System.out.println("init kf list!");
        listView = (XListView) findViewById(R.id.mylovelist);
        if (mylovedb == null) {
        	mylovedb = new DBHelper(this);
        }
        mylovedb.establishDb();
        TimeData.getInstance().mylovelist=mylovedb.findMyloveAll();
        TimeData.getInstance().timetasks=mylovedb.findAll();
        // Removing the list from itself empties it, the same as clear().
        mylovetasks.removeAll(mylovetasks);
        for(GameDes gd:TimeData.getInstance().mylovelist){
        	mylovetasks.add(gd);
        }
        myloveAdapter = new MyLoveAdapter(this, R.layout.show_myloves,
                mylovetasks);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
       
        listView.setAdapter(myloveAdapter);
    }
    /**
     * Handler() binds to the looper of the thread that creates it; onCreate runs on the main
     * thread, so these cases may touch views. Message 1 repeats getMyList's reload. Message 5
     * enables pull-to-load only while TimeData's isshoukflistover is false, refreshes gameAdapter
     * and ends the load-more state. Other codes are ignored.
     */
    public Handler createHandler() {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
				case 1:{
					System.out.println("mylove reflush!!!");
		            if (mylovedb == null) {
		            	mylovedb = new DBHelper(con);
		        		mylovedb.establishDb();
		        	}
		            TimeData.getInstance().mylovelist=mylovedb.findMyloveAll();
		            TimeData.getInstance().timetasks=mylovedb.findAll();
		            mylovetasks.removeAll(mylovetasks);
		            for(GameDes gd:TimeData.getInstance().mylovelist){
		            	mylovetasks.add(gd);
		            }
		            myloveAdapter.notifyDataSetChanged();
				}
				break;
				
				case 5:
					if (TimeData.getInstance().isshoukflistover) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
					gameAdapter.notifyDataSetChanged();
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
     * A path not starting with "http" (so "https" passes unchanged) gets TimeData's server
     * prefixed; for example "/img/a.png" becomes server + "/img/a.png". The full URL is stored as
     * the view's tag before loadBitmap receives the view and the placeholder. A null picurl throws
     * at startsWith.
     */
    public static void getBitmap(String picurl,ImageView imageView) {
    	if(!picurl.startsWith("http")){
    		StringBuffer stringb=new StringBuffer();
            stringb.append(TimeData.getInstance().server);
            stringb.append(picurl);
            picurl=stringb.toString();
    	}
        imageView.setTag(picurl);
        AsynImageLoader mImageAsynLoader=new AsynImageLoader(handler);
        mImageAsynLoader.loadBitmap(imageView, defaulIcon);
        
	}
	@Override
	public void onRefresh() {
		
	}
	@Override
	public void onLoadMore() {
	}
	/**
	 * items is the list passed in, mylovetasks here, so getCount and getItem follow in-place
	 * changes. setItems swaps only this field, not the list held by the ArrayAdapter superclass.
	 */
	public class MyLoveAdapter extends ArrayAdapter<GameDes> {

		private List<GameDes> items;

		private final Context context;

		public MyLoveAdapter(Context context,
				int textViewResourceId, List<GameDes> items) {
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
			// The id is the position, so ids of later rows shift after a delete.
			return position;
		}

		/**
		 * Recycled views can come from another position, so every field and all three click
		 * listeners are set again on each bind.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_myloves, null);
			}
			GameDes task = items.get(position);
			{
				
					TextView funame = (TextView) itemView.findViewById(R.id.gamedes_gamename);
					funame.setText(task.getGamename());
					TextView dlname = (TextView) itemView.findViewById(R.id.gamedes_funame);
					dlname.setText(task.getFuname());
					TextView gamedeskftime = (TextView) itemView.findViewById(R.id.gamedes_time);
					StringBuilder stringBuilder = new StringBuilder();
					// kftime is in seconds since the epoch; multiplying by 1000 gives Date's
					// milliseconds.
					Date date=new Date(task.getKftime()*1000);
				    Date today=new Date();
				    // The deprecated constructor is lenient, so day 31 + 1 rolls into the next
				    // month and 31 December rolls into the next year.
				    Date tomorrow=new Date(today.getYear(),today.getMonth(),today.getDate()+1);
				    // The day tests use Date getters in the device's default time zone, while the
				    // HH:mm text is always formatted in GMT+8.
				    if(date.getYear()==today.getYear()&&date.getMonth()==today.getMonth()&&date.getDate()==today.getDate()){
				    	SimpleDateFormat format=new SimpleDateFormat("HH:mm");
				    	format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				    	// Today's launches show "今日" (today) and the time; tomorrow's show "明日"
				    	// (tomorrow).
				    	stringBuilder.append("今日");
				    	stringBuilder.append(format.format(date));
				    }
				    else if(date.getYear()==tomorrow.getYear()&&date.getMonth()==tomorrow.getMonth()&&date.getDate()==tomorrow.getDate()){
				    	SimpleDateFormat format=new SimpleDateFormat("HH:mm");
				    	format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				    	stringBuilder.append("明日");
				    	stringBuilder.append(format.format(date));
				    }
				    else{
				    	System.out.println("getday:"+date.getDay());
				    	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
				    	format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				    	// Only in this branch does a launch at or before now get the "已开服！"
				    	// (already launched) prefix; a launch earlier today stays in the first
				    	// branch without it.
				    	if(date.getTime()<=today.getTime()){
				    		stringBuilder.append("已开服！");
				    	}
				    	stringBuilder.append(format.format(date));
				    }
					gamedeskftime.setText(stringBuilder.toString());
					
					ImageButton setnotice = (ImageButton) itemView.findViewById(R.id.setnotice);
					ImageButton regist = (ImageButton) itemView.findViewById(R.id.regist);
					
					// Type 1 labels the download event as coming from this follow list.
					regist.setOnClickListener(new registListener(task.getRegisturl(),1,task.getGamename()));
					funame.setOnClickListener(new mButtonListener(task.getGamename()));
					// The position is captured at bind time and later indexes both mylovetasks and
					// TimeData's mylovelist.
					setnotice.setOnClickListener(new myloveListener(position,task));
				

				
			}
			return itemView;
		}

	}
	/**
	 * Row adapter for KaiFuMessage launch entries with icon and detail button; gameAdapter, which
	 * handler message 5 refreshes, has this type.
	 */
	public class MessageAdapter extends ArrayAdapter<KaiFuMessage> {

		private List<KaiFuMessage> items;

		private final Context context;

		public MessageAdapter(Context context,
				int textViewResourceId, List<KaiFuMessage> items) {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View itemView = convertView;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_kf, null);
			}
			KaiFuMessage task = items.get(position);
			{
				
					TextView gamename = (TextView) itemView.findViewById(R.id.kf_gamename);
					gamename.setText(task.getGamename());
					TextView kftime = (TextView) itemView.findViewById(R.id.kf_kftime);
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("开服时间:");
					Date date=new Date();
					date.setTime(task.getKftime()*1000);
					String zhou=Tools.DateToWeek(date);
				    Date today=new Date();
				    Date tomorrow=new Date(today.getYear(),today.getMonth(),today.getDate()+1);
				    if(date.getYear()==today.getYear()&&date.getMonth()==today.getMonth()&&date.getDate()==today.getDate()){
				    	SimpleDateFormat format=new SimpleDateFormat("HH:mm");
				    	format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				    	stringBuilder.append("今日");
				    	stringBuilder.append(format.format(date));
				    	stringBuilder.append(" "+zhou);
				    }
				    else if(date.getYear()==tomorrow.getYear()&&date.getMonth()==tomorrow.getMonth()&&date.getDate()==tomorrow.getDate()){
				    	SimpleDateFormat format=new SimpleDateFormat("HH:mm");
				    	format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				    	stringBuilder.append("明日");
				    	stringBuilder.append(format.format(date));
				    	stringBuilder.append(" "+zhou);
				    }
				    else{
				    	// Beyond tomorrow only the date and weekday are shown, with no time.
				    	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
				    	format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				    	stringBuilder.append(format.format(date));
				    	stringBuilder.append(" "+zhou);
				    }
					kftime.setText(stringBuilder.toString());
					TextView interestnum = (TextView) itemView.findViewById(R.id.kf_interestnum);
					interestnum.setText(task.getPreparenum()+"人准备玩");
					ImageView gameicon = (ImageView) itemView.findViewById(R.id.kf_gameicon);
					// Icon lookup runs from the bitmap already on the item, to a local file named
					// from the picture URL, to a network load. A file hit is cached on the item
					// and on TimeData's kaifulist entry at the same position, so later binds skip
					// the file read; this needs items and kaifulist to match index for index.
					if(task.getGameicon()!=null){
						gameicon.setBackgroundDrawable(new BitmapDrawable(task.getGameicon()));
					}
					else{
						String imagename=Tools.getImageName(task.getPicurl());
						Bitmap tembitmap=Tools.ReadBitmap(imagename);
						if(tembitmap!=null){
							task.setGameicon(tembitmap);
							TimeData.getInstance().kaifulist.get(position).setGameicon(tembitmap);
							gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
						}
						else{
							getBitmap(task.getPicurl(),gameicon);
						}
					}
					
				
					ImageButton gotogamedes = (ImageButton) itemView.findViewById(R.id.gotogamedes);
					gotogamedes.setImageResource(R.drawable.detail_btn);
					gotogamedes.setOnClickListener(new mButtonListener(task,task.getGamename()));
					gameicon.setOnClickListener(new mButtonListener(task,task.getGamename()));
					// A focusable button in a list row takes focus from the row; with focus off,
					// the row and the button can both get clicks.
					gotogamedes.setFocusable(false);
				

				
			}
			return itemView;
		}

	}

	/**
	 * Opens KaiFuMainActivity with the game name in the "name" extra and reports interest through
	 * TimeData's androidclient. Both steps happen only when Tools finds a network; otherwise the
	 * user gets a connect-to-network toast.
	 */
	public class mButtonListener implements View.OnClickListener {

		YouXikfActivity kfactivity;
		private int index;
		private String name;
		public mButtonListener(KaiFuMessage kfm,String name) {
				
			this.name=name;
			
		}
		public mButtonListener(String name){
			this.name=name;
		}
		@Override
		public void onClick(View v) {
			if (Tools.isNetWork(con)) {
		
				
				Intent intent=new Intent();
				intent.putExtra("name",name);
				intent.setClass(MyLoveList.this,KaiFuMainActivity.class);
				con.startActivity(intent);
				TimeData.getInstance().androidclient.addInterestNum(name);
			} else {
				Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
			}

		}

	}
	/**
	 * Confirms before removing a follow. The dialog is built on getParent(), so this activity is
	 * expected to run inside another activity.
	 */
	public class myloveListener implements View.OnClickListener {
        YouXikfActivity kfactivity;
        private int index;
        private GameDes gamedes;
        public myloveListener(int pos,GameDes gd) {
                
                index=pos;
                gamedes=gd;
                
        }

        @Override
        public void onClick(View v) {
        	Dialog dialog = null;
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        MyLoveList.this.getParent());
                builder.setMessage("确认取消定闹吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("删除",
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                int which) {
                                        dialog.dismiss();
                                        // mylovetasks and TimeData's mylovelist were filled from
                                        // the same findMyloveAll result in the same order, so
                                        // index names the same follow in both. Removing it from
                                        // both keeps later positions aligned.
                                        mylovedb.deleteMylove(TimeData.getInstance().mylovelist.get(index).getId());
                                        delKfNotice(mylovetasks.get(index).getGamename(),mylovetasks.get(index).getId(),0);
                                        mylovetasks.remove(index);
                                        TimeData.getInstance().mylovelist.remove(index);
                                        myloveAdapter.notifyDataSetChanged();
                                        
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
	/**
	 * Cancels the alarm by rebuilding an equal PendingIntent: same AlarmReceiver target and
	 * request code (int)id, as NZSheZhiActivity.addKfNotice uses. PendingIntent matching ignores
	 * extras, so the bundle need not match the one used when scheduling. Ids outside int range
	 * wrap in the cast.
	 */
	public void delKfNotice(String title,long id,long target)
	{
	    Intent intent = new Intent(MyLoveList.this, AlarmReceiver.class);
	    Bundle bundle=new Bundle();
	    bundle.putString("title", title);
	    bundle.putInt("flag", AlarmReceiver.TimerID);
	    bundle.putLong("id", id);
	    intent.putExtras(bundle);
	    PendingIntent sender = PendingIntent.getBroadcast(MyLoveList.this, (int)id, intent, 0);
	   
	    if(alarm==null){
	    	alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
	    }
	    alarm.cancel(sender);
	    
	  
	   
	}
	/**
	 * With a network, the click bumps the prepare count when androidclient exists and logs a
	 * download event labelled by type (0 detail page, 1 follow list). If TimeData's isnotice is
	 * false it opens url in a browser; otherwise it hands the download to downService.
	 */
	public class registListener implements View.OnClickListener {

		YouXikfActivity kfactivity;
		private String url;
		int type;
		String gamename;

		public registListener(String url,int type,String gamename) {
			this.url = url;
			this.type=type;
			this.gamename=gamename;
		}

		@Override
		public void onClick(View v) {
			if (Tools.isNetWork(con)) {
				if(TimeData.getInstance().androidclient!=null){
					TimeData.getInstance().androidclient.addPrepareNum(gamename);
				}
				if(type==0)
					Tools.MyDownEvent(con, gamename,"开服详情页面");
				else if(type==1)
					Tools.MyDownEvent(con, gamename,"我的关注页面");
			}
			if (!TimeData.getInstance().isnotice) {
	            try {
	                    Intent intent = new Intent();
	                    intent.setAction(Intent.ACTION_VIEW);
	                    Uri content_url = Uri.parse(url);
	                    intent.setData(content_url);
	                    // Naming the stock browser component throws when that activity is absent.
	                    // The catch retries with a plain ACTION_VIEW so the system chooses a
	                    // viewer.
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
				gm.setTitle(gamename);
				GameInfo info = TimeData.getInstance().gameinfo;
				// The picture URL is taken from TimeData's gameinfo only when that describes this
				// same game; otherwise it is sent as an empty string.
				gm.setPicurl(info != null && gamename.equals(info.getGamename()) ? info.getPicurl() : "");
				gm.setUrl(url);
				// downid is incremented before use, so each download gets a new id, which is used
				// both on the model and as the service's titleId.
				TimeData.getInstance().downid++;
				gm.setId(TimeData.getInstance().downid);
				Intent updateIntent = new Intent(MyLoveList.this, downService.class);
				updateIntent.putExtra("titleId",TimeData.getInstance().downid);
				updateIntent.putExtra("name", gm.getTitle());
				updateIntent.putExtra("url", gm.getUrl());
				updateIntent.putExtra("picurl", gm.getPicurl());
				startService(updateIntent);
			}
			// It is shown on every click, whichever branch ran.
			Toast toast = Toast.makeText(con, "开始下载!", Toast.LENGTH_LONG);
			toast.show();

		}

	}

}
