/*
 * Shows a pageable list of news items for one game and opens a tapped item in WebInfoActivity.
 * onCreate opens the local database, installs the static handler, asks the shared client in
 * TimeData to fetch news for the "name" extra, then binds GonglueAdapter to TimeData's shared
 * xinwenlist. Pulling up to load more sends the current list size as an offset, and message 1 on
 * the handler refreshes the adapter, turns pull-up loading on or off from isxwover, and clears
 * islogin so the next page may be requested. The class also holds alarm helpers and a second
 * adapter with click listeners that set or cancel AlarmManager reminders for game entries, keyed
 * by each entry's id.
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
import java.util.List;
import java.util.TimeZone;

/**
 * Registered as the list's listener in gotoXinWen, so the list calls onRefresh and onLoadMore from
 * its pull gestures.
 */
public class XinWenActivity extends Activity  implements XListView.IXListViewListener {
	public Context con;
	public DBHelper mylovedb;
	private XListView listView3;
	private GonglueAdapter gonglueAdapter;

	/**
	 * Public and static, so it can be reached through the class without an instance; each onCreate
	 * replaces it with a handler bound to the newest activity.
	 */
	public static Handler handler;
	/**
	 * Position handed to listView3.returnLastPos when message 1 arrives; within this class it
	 * keeps its default of 0.
	 */
	private int gongluepos;
	private boolean isxinwengame=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.xinwenlist);
		this.con=this;
		// The database is opened here, before any listener inserts or deletes reminders through
		// it.
		if(mylovedb==null)mylovedb=new DBHelper(this);
		mylovedb.establishDb();
		// The handler is installed before the request on the next lines, so a reply posted to it
		// has a target.
		handler=createHandler();
		System.out.println("xinweninfo!!!");
		String name=getIntent().getStringExtra("name");
	      // The adapter below wraps the same xinwenlist object, so items added later appear once
	      // notifyDataSetChanged runs in the handler.
	      TimeData.getInstance().androidclient.getXinWenList(name);
		gotoXinWen();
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

	public void gotoXinWen(){
		   listView3=(XListView)findViewById(android.R.id.list);
		  gonglueAdapter = new GonglueAdapter(this, R.layout.show_gamegonglue,TimeData.getInstance().xinwenlist);
		  listView3.setAdapter(gonglueAdapter);
		  // Only pull-up paging is enabled; pull-down refresh is off and onRefresh does nothing.
		  listView3.setPullLoadEnable(true);
		  listView3.setPullRefreshEnable(false);
		  listView3.setXListViewListener(this);
		  listView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> arg0, View view,
					  int pos, long id) {
				  // list positions are shifted by one for the header row
				  GameNews gn=TimeData.getInstance().xinwenlist.get(pos-1);
				  // Passes the item's id, title and time to WebInfoActivity as extras.
				  Intent intent=new Intent();
				  intent.putExtra("id",gn.getId());
				  intent.putExtra("title",gn.getTitle());
				  intent.putExtra("time",gn.getTime());
				  intent.setClass(XinWenActivity.this, WebInfoActivity.class);
				  con.startActivity(intent);
			  }

		  });
	  }

	private Handler createHandler(){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				// Only what == 1 is handled; any other message is ignored.
				switch(msg.what){
				case 1:
				     {
				    	// When the client reports the news list finished, pull-up loading is
				    	// switched off so no further pages are requested.
				    	if(TimeData.getInstance().isxwover)   listView3.setPullLoadEnable(false);
				    	 else   {
				    		  listView3.setPullLoadEnable(true);
				    	 }
				    		  gonglueAdapter.notifyDataSetChanged();
				    		  listView3.returnLastPos(gongluepos);
				    		  // Clearing islogin reopens the gate in updateXinWenList, letting the
				    		  // next pull-up send a request.
				    		  TimeData.getInstance().islogin=false;
				     }
				}
			}
		};
		return handler;
	}
	  public void onRefresh() {
		  
	   }

	  @Override
	  public void onLoadMore() {
	      // The list size is the offset of the next page: with 20 items loaded, the request asks
	      // for items from 20 on.
	      updateXinWenList(TimeData.getInstance().xinwenlist.size());
     }
	  /**
	   * Schedules a one-shot RTC_WAKEUP broadcast to AlarmReceiver at target, a wall-clock time in
	   * milliseconds. Android matches PendingIntents without comparing extras, so the request code
	   * (int) id is what keeps alarms for different entries apart; an id beyond int range is
	   * truncated by the cast.
	   */
	  public  void addKfNotice(String title,long id,long target){
		  Intent intent = new Intent(this, AlarmReceiver.class);
		  Bundle bundle = new Bundle();
		  bundle.putString("title", title);
		  bundle.putInt("flag", AlarmReceiver.TimerID);
		  bundle.putLong("id", id);
		  bundle.putInt("type", 0);
		  intent.putExtras(bundle);
		  // Flags 0: if a matching PendingIntent already exists it is reused, and the new alarm
		  // replaces any earlier one set with it.
		  PendingIntent sender = PendingIntent.getBroadcast(this, (int) id, intent, 0);
		  if(alarm==null) alarm = ( AlarmManager ) getSystemService( ALARM_SERVICE );
		  alarm.set( AlarmManager.RTC_WAKEUP, target, sender);
		  System.out.println("alarm set!");
		  MobclickAgent.onEvent(this, "set youxi naozhong","pass", 1);
	  }
	  /**
	   * Builds an intent with the same component and request code as addKfNotice, so cancel finds
	   * the same PendingIntent even though its extras differ; target plays no part here.
	   */
	  public  void delKfNotice(String title,long id,long target){
		  Intent intent = new Intent(this, AlarmReceiver.class);
		  Bundle bundle = new Bundle();
		  bundle.putString("title", title);
		  bundle.putInt("flag", AlarmReceiver.TimerID);
		  bundle.putLong("id",id);
		  intent.putExtras(bundle);
		  PendingIntent sender = PendingIntent.getBroadcast(this, (int) id, intent, 0);
		  if(alarm==null) alarm = ( AlarmManager ) getSystemService( ALARM_SERVICE );
		  alarm.cancel(sender);
	  }
	  	  /**
	  	   * Looked up lazily by the first add or delete call and then reused.
	  	   */
	  	  AlarmManager alarm = null;
	  /**
	   * Click handler for one entry's reminder button; index is the entry's position in
	   * TimeData.gamedes and is used to mark the shared copy as well.
	   */
	  public class gameDesListener implements View.OnClickListener{
		  XinWenActivity kfactivity;
		  private GameDes gamedes;
		  private int index;
		  public gameDesListener(int pos,GameDes gd){
			  this.index=pos;
			  this.gamedes=gd;
		  }
		  @Override
		  public void onClick(final View v) {
			 if(!gamedes.isIslove()){
				 // The prepare count is reported only when a network is available, and before the
				 // time check, so it is sent even when no reminder is set.
				 if(Tools.isNetWork(con))TimeData.getInstance().androidclient.addPrepareNum(gamedes.getGamename());
				 Date today=new Date();
				 // kftime is in seconds and getTime in milliseconds, hence the factor 1000; an
				 // entry whose time has passed is left unchanged.
				 if(gamedes.getKftime()*1000>today.getTime()){
					 System.out.println("set notice");
					 ((ImageView)v).setImageResource(R.drawable.quxiao_dn);
					 TimeData.getInstance().gamedes.get(index).setIslove(true);
					 gamedes.setIslove(true);
					 mylovedb.insertMylove(gamedes);
					 TimeData.getInstance().mylovelist.add(gamedes);
					 // The alarm fires befortime minutes early: kftime 1000 s with befortime 5
					 // gives 1,000,000 − 300,000 = 700,000 ms.
					 addKfNotice(gamedes.getGamename()+gamedes.getFuname(),gamedes.getId(),gamedes.getKftime()*1000-TimeData.getInstance().befortime*60 * 1000);
				 }
			 }else{
				 Dialog dialog = null;
				 AlertDialog.Builder builder = null;
				 // dialog starts as null, so a new confirmation dialog is built on every tap.
				 if (dialog == null) {
					 builder = new AlertDialog.Builder(con);
					 builder.setMessage("确认取消定闹吗？");
					 builder.setTitle("提示");
					 builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss(); 
							 ((ImageView)v).setImageResource(R.drawable.dn_btn);
				    		 // Entries match on game name and server name ignoring case, not by
				    		 // object identity; break is needed because remove(i) shifts the later
				    		 // entries, and only the first match is removed.
				    		 for(int i=0;i<TimeData.getInstance().mylovelist.size();i++){
				    			 GameDes gd=TimeData.getInstance().mylovelist.get(i);
				    			 if(gd.getGamename()!=null&&gd.getFuname()!=null)
				    			 if(gd.getGamename().equalsIgnoreCase(gamedes.getGamename())&&gd.getFuname().equalsIgnoreCase(gamedes.getFuname())){
				    				 // Cancels using the matched entry's id, the request code
				    				 // given to addKfNotice when the reminder was set.
				    				 delKfNotice(gd.getGamename(),gd.getId(),0);
				    				 mylovedb.deleteMylove(gd.getId());
				    				 gd.setIslove(false);
				    				 gamedes.setIslove(false);
				    				 TimeData.getInstance().mylovelist.remove(i);
				    			     break;
				    			 }
				    		 }
						 }
					 });
					 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						 @Override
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
	   * Download click handler; type 0 or 1 selects which page name is logged with the download
	   * event.
	   */
	  public class registListener implements View.OnClickListener{
		  YouXikfActivity kfactivity;
		  private String url;
		  int type;
		  public registListener(String url,int type){
			  this.url=url;
			  this.type=type;
		  }

		  public void onClick(View v) {
			  if(Tools.isNetWork(con)){
				  if(TimeData.getInstance().androidclient!=null&&TimeData.getInstance().gameinfo!=null)TimeData.getInstance().androidclient.addPrepareNum(TimeData.getInstance().gameinfo.getGamename());
				  if(type==0)  Tools.MyDownEvent(con,TimeData.getInstance().gameinfo.getGamename(), "开服详情页面");
				  else if(type==1) Tools.MyDownEvent(con, TimeData.getInstance().gameinfo.getGamename(), "我的关注页面");
			  }
			  // When isnotice is false the URL is opened for viewing, trying the stock browser
			  // component first; if starting it throws, for example because that component does
			  // not exist, any activity that handles ACTION_VIEW is used instead.
			  if(!TimeData.getInstance().isnotice){
				  try {
					  Intent intent=new Intent();
					  intent.setAction(Intent.ACTION_VIEW);
					  Uri content_url=Uri.parse(url);
					  intent.setData(content_url);
					  intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");  
					  startActivity(intent);  
				  }catch (Exception e) {
					  Intent intent=new Intent();
					  intent.setAction(Intent.ACTION_VIEW);
					  Uri content_url=Uri.parse(url);
					  intent.setData(content_url);
					  startActivity(intent);
				  }
			  }
			  else{
				  // Otherwise the download goes to downService; downid is bumped first so each
				  // started download carries a new id.
				  GameManagement gm=new GameManagement();
				  gm.setTitle(TimeData.getInstance().gameinfo.getGamename());
				  gm.setPicurl(TimeData.getInstance().gameinfo.getPicurl());
				  gm.setUrl(url);
				  TimeData.getInstance().downid++;
				  gm.setId(TimeData.getInstance().downid);
				  Intent updateIntent = new Intent(XinWenActivity.this, downService.class);
				  updateIntent.putExtra( "titleId", TimeData.getInstance().downid);  
				  updateIntent.putExtra( "name", gm.getTitle());  
				  updateIntent.putExtra( "url", gm.getUrl());
				  updateIntent.putExtra( "picurl", gm.getPicurl());
				  startService( updateIntent);
			  }
			  // The toast is shown in both branches and also without a network.
			  Toast toast = Toast.makeText(con, "开始下载!", Toast.LENGTH_LONG);
			  toast.show();
		  }
	  }
	  /**
	   * Keeps its own reference to the list; getCount, getItem and getView read items, so setItems
	   * changes what is shown once the list view redraws.
	   */
	  public class GameDesAdapter extends ArrayAdapter<GameDes> {
		  private List<GameDes> items;
		  private final Context context;
		  public GameDesAdapter(Context context, int textViewResourceId, List<GameDes> objects) {
			  super(context, textViewResourceId, objects);
			  this.items = objects;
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
				  LayoutInflater inflater = (LayoutInflater)context
						  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  itemView = inflater.inflate(R.layout.show_gamedes, null);
			  }
			  GameDes task = items.get(position);
			  TextView funame = (TextView)itemView.findViewById(R.id.gamedes_funame);
			  funame.setText(task.getFuname());
			  TextView gamedeskftime = (TextView)itemView.findViewById(R.id.gamedes_time);
			   StringBuilder stringBuilder=new StringBuilder();  
		        SimpleDateFormat format;
			  Date date=new Date(task.getKftime()*1000);
			  String zhou=Tools.DateToWeek(date);
			  Date today=new Date();
			  // The Date constructor rolls day overflow into the next month, so on the 31st
			  // "tomorrow" becomes the 1st of the next month.
			  Date tomorrow=new Date(today.getYear(),today.getMonth(),today.getDate()+1);
			  // Today and tomorrow get a "今日" or "明日" prefix with HH:mm; any other day is shown as
			  // yyyy-MM-dd, each followed by the weekday from Tools.DateToWeek.
			  if(date.getYear()==today.getYear()&&date.getMonth()==today.getMonth()&&date.getDate()==today.getDate()){
				  format = new SimpleDateFormat("HH:mm");
				  format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				  stringBuilder.append("今日");
				  stringBuilder.append(format.format(date));
				  stringBuilder.append(" "+zhou);
			  }else if(date.getYear()==tomorrow.getYear()&&date.getMonth()==tomorrow.getMonth()&&date.getDate()==tomorrow.getDate()){
				  format = new SimpleDateFormat("HH:mm");
				  format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				  stringBuilder.append("明日");
				  stringBuilder.append(format.format(date));
				  stringBuilder.append(" "+zhou);
			  }else{
				  format = new SimpleDateFormat("yyyy-MM-dd");
			      format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			      stringBuilder.append(format.format(date));
			      stringBuilder.append(" "+zhou);
			  }
			  
			  gamedeskftime.setText(stringBuilder.toString());
			  ImageButton setnotice=(ImageButton)itemView.findViewById(R.id.setnotice);
			   System.out.println(TimeData.getInstance().mylovelist.size());
			   // islove is reset and recomputed from mylovelist on each bind, so a flag left over
			   // from a recycled row or a cancelled reminder does not persist.
			   task.setIslove(false);
			   if(TimeData.getInstance().mylovelist.size()>0)
					   for(GameDes gd:TimeData.getInstance().mylovelist){
						   if(gd.getGamename()!=null&&gd.getFuname()!=null)
						   if(gd.getGamename().equalsIgnoreCase(task.getGamename())&&gd.getFuname().equalsIgnoreCase(task.getFuname())){
							   task.setType(1);
							   task.setIslove(true);
						       System.out.println("islove");
							   break;
						   }
				   }		   
			   if(!task.isIslove())   setnotice.setImageResource(R.drawable.dn_btn);
			   else setnotice.setImageResource(R.drawable.quxiao_dn);
		       setnotice.setVisibility(View.VISIBLE);
		       // Past entries hide the button and get no listener; future ones get a fresh
		       // gameDesListener on every bind.
		       if(task.getKftime()*1000<=today.getTime()){
		    	   setnotice.setVisibility(View.GONE);
			   }
		       else setnotice.setOnClickListener(new gameDesListener(position,task));
			  return itemView;
		  }
	  }
		 /**
		  * Row adapter for the news list; its item layout matches the one passed to super in
		  * gotoXinWen.
		  */
		 public class GonglueAdapter extends ArrayAdapter<GameNews> {
			  private List<GameNews> items;
			  private final Context context;
			  public GonglueAdapter(Context context, int textViewResourceId, List<GameNews> objects) {
				  super(context, textViewResourceId, objects);
				  this.items = objects;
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
					  LayoutInflater inflater = (LayoutInflater)context
							  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					  itemView = inflater.inflate(R.layout.show_gamegonglue, null);
				  }
				  GameNews task = items.get(position);
				  TextView funame = (TextView)itemView.findViewById(R.id.gonglue_title);
				  // An empty flag shows the plain title; any other flag, null included since
				  // "".equals(null) is false, appends a red "[图]" marker through Html.fromHtml.
				  if("".equals(task.getFlag()))
					  funame.setText(task.getTitle());
					  else funame.setText(Html.fromHtml(""+task.getTitle()+"<font color=\"#ff0000\">[图]</font>"));
				  TextView gamedeskftime = (TextView)itemView.findViewById(R.id.gonglue_time);
				  // The 1000L literal makes the product a long, so seconds stored as int cannot
				  // overflow when converted to milliseconds.
				  Date date=new Date(task.getTime()*1000L);
				  SimpleDateFormat format = new SimpleDateFormat("MM-dd");
				  format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			      gamedeskftime.setText(""+format.format(date));
				  return itemView;
			  }
		 }
		/**
		 * Offline, only a toast is shown; online, a request goes out only while islogin is false,
		 * and it uses gameinfo's game name rather than the "name" extra read in onCreate.
		 */
		private void updateXinWenList(int size) {  
			if(Tools.isNetWork(con)){
				  if(!TimeData.getInstance().islogin)
				      TimeData.getInstance().androidclient.updataXinWenList(TimeData.getInstance().gameinfo.getGamename(),size);
			}
			else{
			      Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			      toast.show();
			}
	    }
}
