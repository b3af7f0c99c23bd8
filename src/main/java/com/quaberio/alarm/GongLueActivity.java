/*
 * Shows a game's guide list in a pull-to-load XListView backed by TimeData's gongluelist, and
 * opens WebInfoActivity for a tapped entry. onCreate asks TimeData's androidclient to fetch the
 * list for the game name passed in the intent, then binds the adapter. Loading more calls
 * updataGongLueList with the current list size, and message 1 on the static handler refreshes the
 * adapter and the load-more state. Inner listeners and a second adapter schedule or cancel
 * AlarmManager reminders for game server openings, keeping the DBHelper table and
 * TimeData.mylovelist in step, and start downloads through a browser or downService.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.download.downService;
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.model.GameNews;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class GongLueActivity extends Activity implements XListView.IXListViewListener{
	public Context con;	
	/**
	 * Private and written nowhere in this class, so it keeps its default 0 when passed to
	 * returnLastPos.
	 */
	private int gongluepos;
	public DBHelper mylovedb;
	/**
	 * Static so code outside this activity can post to it; every onCreate reassigns it, so it
	 * points at the latest instance.
	 */
	public static Handler handler;
	private boolean isxinwengame = true;
	private GonglueAdapter gonglueAdapter;
	private XListView listView3;
	private String gamename;	
	AlarmManager alarm = null;
	 
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.xinwenlist);
        con=this;
        // A new instance starts with mylovedb null, so the helper is created and opened with
        // establishDb here, before any listener inserts or deletes through it.
        if(mylovedb==null) mylovedb = new DBHelper(this);
        mylovedb.establishDb();
        handler=createHandler();
        System.out.println("xinweninfo!!!");
    	gamename = this.getIntent().getStringExtra("name");
        // The fetch starts before the adapter exists; the adapter wraps whatever list object
        // TimeData holds when gotoXinWen runs, so entries added to that object appear after
        // handler message 1 calls notifyDataSetChanged.
        TimeData.getInstance().androidclient.getGongLueList(gamename);
    	gotoXinWen();       
    }

    protected void onDestroy() {    	    	
    	super.onDestroy(); 
    }
    
    protected void onPause() {
    	super.onPause();
    }
    
    protected void onResume() {     	
       super.onResume();
    } 
    
	public void gotoXinWen(){
		listView3 = (XListView) findViewById(android.R.id.list); 
		gonglueAdapter = new GonglueAdapter(this,R.layout.show_gamegonglue,TimeData.getInstance().gongluelist);
		listView3.setAdapter(gonglueAdapter);
        // Only load-more at the bottom is switched on; onRefresh is empty, so pull-to-refresh is
        // left off.
        listView3.setPullLoadEnable(true);
        listView3.setPullRefreshEnable(false);
        listView3.setXListViewListener(this);
        listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {				
				 // Positions run one ahead of list indexes: row position 1 opens gongluelist entry
				 // 0, and position 0 is not an entry.
				 GameNews gn = TimeData.getInstance().gongluelist.get(pos-1);
	    	     Intent intent = new Intent();  	      	        
	    	     intent.putExtra("id",gn.getId());
	    	     intent.putExtra("title",gn.getTitle());
	    	     intent.putExtra("time", gn.getTime());
	    	     intent.setClass(GongLueActivity.this, WebInfoActivity.class);
	    	     con.startActivity(intent);
			}
        });
    }
	
	/**
	 * Overrides getCount and getItem to read its own items reference, so setItems changes what the
	 * rows show.
	 */
	public class GonglueAdapter extends ArrayAdapter<GameNews> {
        private List<GameNews> items;
        private final Context context;
        
        public GonglueAdapter(Context context, int textViewResourceId,List<GameNews> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
        }
        public int getCount() {
			return items.size();
		}
        public List<GameNews> getItems() {
			return items;
		}

		public void setItems(List<GameNews> items) {
			this.items = items;
		}

		public GameNews getItem(int position) {
			return items.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater albumsInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = albumsInflater.inflate(R.layout.show_gamegonglue, null);
            }
            GameNews task = items.get(position);
            TextView funame = (TextView) itemView.findViewById(R.id.gonglue_title);
            // A non-empty flag appends a red "[图]" marker rendered through Html.fromHtml; an empty
            // flag shows the plain title. A null flag also takes the marker branch, since
            // "".equals(null) is false.
            if(!"".equals(task.getFlag()))
            	funame.setText(Html.fromHtml(task.getTitle()+"<font color=\"#ff0000\">[图]</font>"));
            else
            	funame.setText(task.getTitle());
            TextView gamedeskftime = (TextView) itemView.findViewById(R.id.gonglue_time);
            
            // The stored time is in seconds, so it is scaled to milliseconds and shown as
            // month-day in GMT+8; time 0 is 08:00 on 1 Jan 1970 there and shows "01-01".
            Date date = new Date(task.getTime() * 1000L);
            SimpleDateFormat dbDateFormat = new SimpleDateFormat("MM-dd");
    		dbDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    		gamedeskftime.setText(""+ dbDateFormat.format(date));
            return itemView;
        }
	}
	public void onRefresh() {
		
	}

	public void onLoadMore() {
		// Passes the number of entries already held, e.g. 20, to updataGongLueList together with
		// the game name.
		updateXinWenList(TimeData.getInstance().gongluelist.size());
	}
	private void updateXinWenList(int size){
		// Without network only a toast appears. With network, no request is made while
		// TimeData.islogin is true; handler message 1 sets it back to false, so a new request
		// waits until the previous result has been applied.
		if(Tools.isNetWork(con)){
			if(TimeData.getInstance().islogin){
				return;
			}
			TimeData.getInstance().androidclient.updataGongLueList(gamename,size);
		}else{
			Toast toast = Toast.makeText(con, "请连接网络!",Toast.LENGTH_SHORT);
	        toast.show();
		}
	}
	private Handler createHandler() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch( msg.what ) {		
				case 1:
					// When TimeData.isxwover is set, load-more is switched off; otherwise it is
					// switched back on.
					if(TimeData.getInstance().isxwover){
						listView3.setPullLoadEnable(false);
					}else {
						listView3.setPullLoadEnable(true);
					}
					gonglueAdapter.notifyDataSetChanged();
					listView3.returnLastPos(gongluepos);
					// Cleared only after the adapter is notified, so updateXinWenList accepts the
					// next load request only once the list view has the new rows.
					TimeData.getInstance().islogin = false;
					break;
				}
			}
		};
		return handler;
	}
	
	/**
	 * Schedules a one-shot RTC_WAKEUP broadcast to AlarmReceiver at target, in epoch milliseconds,
	 * carrying title, the TimerID flag, id and type 0. The id cast to int is the PendingIntent
	 * request code, so calling again with the same id reuses that PendingIntent and AlarmManager
	 * moves the existing alarm to the new target.
	 */
	public void addKfNotice(String title,long id,long target){
		Intent intent = new Intent(this, AlarmReceiver.class);
		 Bundle bundle = new Bundle();
		 bundle.putString("title", title);
		 bundle.putInt("flag", AlarmReceiver.TimerID);
		 
		 bundle.putLong("id", id);
		 bundle.putInt("type", 0);
		 intent.putExtras(bundle);   

		//闹钟请求者
		 PendingIntent sender = PendingIntent.getBroadcast(this, (int)id, intent, 0);
		if(alarm==null) alarm = (AlarmManager)getSystemService(Activity.ALARM_SERVICE) ;
		alarm.set(AlarmManager.RTC_WAKEUP, target, sender);
		System.out.println("alarm set!");
		MobclickAgent.onEvent(this,"set youxi naozhong", "pass", 1);
	}
	
	/**
	 * Rebuilds an intent for the same receiver with the same request code, so AlarmManager.cancel
	 * matches the alarm from addKfNotice; intent matching ignores extras, so the missing type
	 * extra and the title make no difference, and target is not used.
	 */
	public void delKfNotice(String title,long id,long target){
		Intent intent = new Intent(this, AlarmReceiver.class);
		 Bundle bundle = new Bundle();
		 bundle.putString("title", title);
		 bundle.putInt("flag", AlarmReceiver.TimerID);
		 
		 bundle.putLong("id", id);
		 intent.putExtras(bundle);   

		//闹钟请求者
		 PendingIntent sender = PendingIntent.getBroadcast(this, (int)id, intent, 0);
		if(alarm==null) alarm = (AlarmManager)getSystemService(Activity.ALARM_SERVICE) ;
		alarm.cancel(sender);
	}	
	
	/**
	 * Click handler for one GameDes row's reminder button; index points into TimeData.gamedes,
	 * which it updates together with the row's own object.
	 */
	public class gameDesListener implements View.OnClickListener{
		private int index;
		private GameDes gamedes;
		GongLueActivity kfactivity;
    	public gameDesListener(int pos,GameDes gd){
    		super();
    		this.index=pos;
    		this.gamedes=gd;
    	}
		public void onClick(final View v) {
			// The prepare count is reported only when online, but the reminder is set offline too,
			// and only when the start time is still in the future.
			if(!gamedes.isIslove()){
				if(Tools.isNetWork(con)){
					TimeData.getInstance().androidclient.addPrepareNum(gamedes.getGamename());
				}
				Date today = new Date();
				if(gamedes.getKftime()*1000L>today.getTime()){
					System.out.println("set notice");
					((ImageView) v).setImageResource(R.drawable.quxiao_dn);
					TimeData.getInstance().gamedes.get(index).setIslove(true);
					gamedes.setIslove(true);
	    			mylovedb.insertMylove(gamedes);
	    			TimeData.getInstance().mylovelist.add(gamedes);
					String gn = gamedes.getGamename()+gamedes.getFuname();
	    			// The alarm fires befortime minutes before the start: kftime 1,000,000 s with
	    			// befortime 10 gives 1,000,000,000 − 600,000 = 999,400,000 ms.
	    			addKfNotice(gn,gamedes.getId(),gamedes.getKftime()*1000L-TimeData.getInstance().befortime*60*1000);
				}
			}else{
				// Cancelling needs confirmation; a new dialog is built on each click.
				Dialog dialog = null;
	    		if(dialog == null){
	     			AlertDialog.Builder builder = new AlertDialog.Builder(con);
	     			builder.setMessage("确认取消定闹吗？");
	     			builder.setTitle("提示");
	     			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	         			public void onClick(DialogInterface dialog, int which) {	         				
	         				dialog.dismiss();	         				
	         				((ImageView) v).setImageResource(R.drawable.dn_btn);
	         				// Acts on the first mylovelist entry whose game name and server name
	         				// match case-insensitively: it cancels that entry's alarm, deletes its
	         				// database row and removes it. Breaking right after remove(i) keeps
	         				// the shifted list from being walked further.
	         				for(int i=0;i<TimeData.getInstance().mylovelist.size();i++){
	         					GameDes gd = TimeData.getInstance().mylovelist.get(i);
	             				if(gd.getGamename()!=null && gd.getFuname()!=null){
	             					if(gd.getGamename().equalsIgnoreCase(gamedes.getGamename()) && gd.getFuname().equalsIgnoreCase(gamedes.getFuname())){
	                    				// The cancel matches on the stored entry's id, so it has
	                    				// to equal the id the alarm was set with.
	                    				delKfNotice(gd.getGamename(),gd.getId(),0);
	                    				mylovedb.deleteMylove(gd.getId());
	             						gd.setIslove(false);
	             						TimeData.getInstance().mylovelist.remove(i);
	             						break;
	             					}
	             				}
	         				}
	                    }
	         		});
	     			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	         			public void onClick(DialogInterface dialog, int which) {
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
	 * Lists server openings with a reminder button; each getView works out the row's islove flag
	 * again from TimeData.mylovelist, so the button follows the shared list rather than the
	 * object's earlier state.
	 */
	public class GameDesAdapter extends ArrayAdapter<GameDes> {
        private List<GameDes> items;
        private final Context context;
        
        public GameDesAdapter(Context context, int textViewResourceId,List<GameDes> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
        }
        
        public int getCount() {
			return items.size();
		}
        public List<GameDes> getItems() {
			return items;
		}

		public void setItems(List<GameDes> items) {
			this.items = items;
		}

		public GameDes getItem(int position) {
			return items.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater albumsInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = albumsInflater.inflate(R.layout.show_gamedes, null);
            }
            GameDes task = items.get(position);
            TextView funame = (TextView) itemView.findViewById(R.id.gamedes_funame);
            funame.setText(task.getFuname());
            TextView gamedeskftime = (TextView) itemView.findViewById(R.id.gamedes_time);
            StringBuilder stringBuilder = new StringBuilder();
            // kftime is in seconds; the day checks below use Date's getters in the device's
            // default time zone, while the full date is formatted in GMT+8.
            Date date = new Date(task.getKftime() * 1000L);
            String zhou = Tools.DateToWeek(date);
            Date today = new Date();
            // Same year, month and day as now gives "今日". Same year and month with a day-of-month
            // one higher, e.g. the 15th when today is the 14th, gives "明日". Anything else shows
            // yyyy-MM-dd. Each label is followed by the weekday from Tools.DateToWeek.
            if(date.getYear()==today.getYear() && date.getMonth()==today.getMonth() && date.getDate()==today.getDate()){
            	SimpleDateFormat dbDateFormat1 = new SimpleDateFormat("HH:mm");
        		dbDateFormat1.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        		stringBuilder.append("今日");
        		stringBuilder.append(" "+zhou);
            }else if(date.getYear()==today.getYear() && date.getMonth()==today.getMonth() && date.getDate()==today.getDate()+1){
            	SimpleDateFormat dbDateFormat1 = new SimpleDateFormat("HH:mm");
        		dbDateFormat1.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        		stringBuilder.append("明日");
        		stringBuilder.append(" "+zhou);
            }else{
            	SimpleDateFormat dbDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        		dbDateFormat2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        		stringBuilder.append(dbDateFormat2.format(date));
        		stringBuilder.append(" "+zhou);
            }
			
    		gamedeskftime.setText(stringBuilder.toString());
    		ImageButton setnotice = (ImageButton) itemView.findViewById(R.id.setnotice);  
    		System.out.println(TimeData.getInstance().mylovelist.size());
    		// Reset before the scan so a row whose entry has left mylovelist shows the set button
    		// again; a match on game name and server name sets islove and type 1.
    		task.setIslove(false);
			if(TimeData.getInstance().mylovelist.size()>0){
				Iterator<GameDes> it = TimeData.getInstance().mylovelist.iterator();
				while(it.hasNext()){	    								
					GameDes gd = it.next();
    				if(gd.getGamename()!=null && gd.getFuname()!=null){
    					if(gd.getGamename().equalsIgnoreCase(task.getGamename()) && gd.getFuname().equalsIgnoreCase(task.getFuname())){
    						task.setType(1);
    						task.setIslove(true);
    						System.out.println("islove");
    						break;
    					}
    				}
				}
			}
			if(!task.isIslove()){
				setnotice.setImageResource(R.drawable.dn_btn);
			}else{
				setnotice.setImageResource(R.drawable.quxiao_dn);
			}
    		// Once the start time has passed, the button is hidden and gets no listener;
    		// gameDesListener also sets nothing for a past start.
    		if(task.getKftime()*1000L<=today.getTime()){
    			setnotice.setVisibility(View.GONE);
    		}
    		else{
    			setnotice.setOnClickListener(new gameDesListener(position,task));
    		}
            return itemView;
        }
	}
	
	/**
	 * Handles a download or visit click for url; type 0 or 1 picks the page label sent to
	 * Tools.MyDownEvent, and any other value sends no event.
	 */
	public class registListener implements View.OnClickListener{
		YouXikfActivity kfactivity;
		private String url;
		int type;
    	public registListener(String url,int type){
    		super();
    		this.url=url;
    		this.type = type;
    	}
		public void onClick(View v) {
			
			// Online only: reports the prepare count when androidclient and gameinfo are present,
			// then logs the analytics event.
			if(Tools.isNetWork(con)){
				if(TimeData.getInstance().androidclient!=null && TimeData.getInstance().gameinfo!=null){
					TimeData.getInstance().androidclient.addPrepareNum(TimeData.getInstance().gameinfo.getGamename());
				}
				if(type==0)
					Tools.MyDownEvent(con, TimeData.getInstance().gameinfo.getGamename(), "开服详情页面");
				else if(type==1)
					Tools.MyDownEvent(con, TimeData.getInstance().gameinfo.getGamename(), "我的关注页面");
			}
			// With isnotice false the url opens in the stock browser activity, and if starting it
			// throws, any ACTION_VIEW handler is used instead. With isnotice true, downid is
			// incremented and used as the download's id and as the titleId extra for downService.
			if(!TimeData.getInstance().isnotice){
    			try{
    				Intent intent = new Intent();
    				intent.setAction(Intent.ACTION_VIEW);
    				Uri content_url = Uri.parse(url);
    				intent.setData(content_url);
    				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
    				startActivity(intent);
    			}catch(Exception e){
    				Intent  intent=new  Intent(); 
    				intent.setAction(Intent.ACTION_VIEW);   
    				Uri content_url = Uri.parse(url);   
    				intent.setData(content_url);   
    				startActivity(intent);
             	}
    		}
			else{
				GameManagement gm = new GameManagement();
				gm.setTitle(TimeData.getInstance().gameinfo.getGamename());
				gm.setPicurl(TimeData.getInstance().gameinfo.getPicurl());
				gm.setUrl(url);  				
				TimeData.getInstance().downid++;
				gm.setId(TimeData.getInstance().downid);
				Intent updateIntent = new Intent(GongLueActivity.this, downService.class);
				updateIntent.putExtra("titleId",TimeData.getInstance().downid);
				updateIntent.putExtra("name",gm.getTitle());
				updateIntent.putExtra("url",gm.getUrl());
				updateIntent.putExtra("picurl",gm.getPicurl());
				startService(updateIntent);
			}
			// Shown on every click, whichever path ran.
			Toast toast = Toast.makeText(con,"开始下载!",Toast.LENGTH_LONG);
		    toast.show();
		}
    }
	
}
