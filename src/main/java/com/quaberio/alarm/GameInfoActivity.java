/*
 * Shows the details of one game that is held in the shared TimeData singleton: its icon, its text
 * fields, an HTML description in a WebView and a Gallery of extra screenshots. onCreate asks the
 * client for the content of the game named in the intent's "name" extra, then fills the views from
 * whatever TimeData.gameinfo already holds. Messages to the static handler refresh the page later:
 * message 1 reloads the HTML and appends screenshot URLs, and message 3 runs the fuller fill.
 * Inner listeners start downloads or toggle reminders for when a server opens. Reminders are
 * stored through DBHelper, mirrored in TimeData.mylovelist and scheduled as AlarmManager
 * broadcasts to AlarmReceiver.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.quaberio.download.downService;
import com.quaberio.model.GameDes;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GameInfoActivity extends Activity  implements XListView.IXListViewListener,AdapterView.OnItemClickListener,ViewSwitcher.ViewFactory
{
	public Context con;
	private XListView listView2;
	/**
	 * Placeholder image that getBitmap2 passes to the async loader. It is static and is set in
	 * onCreate, so onCreate must run before any gallery image loads.
	 */
	public static Bitmap defaulIcon; 
	/**
	 * Static so that the static getBitmap2 and other classes can reach it. Each onCreate replaces
	 * it, so messages go to the most recently created instance.
	 */
	public static Handler handler;
	/**
	 * Database of the server entries the user set reminders for. onCreate opens it before any
	 * listener can write to it.
	 */
	public DBHelper mylovedb;
	
	private ImageSwitcher mImageSwitcher;
    private Gallery mGallery;
    private ImageShowAdapter mSimpleAdapter ;
    /**
     * The gallery adapter is built on this same list, so adding URLs and calling
     * notifyDataSetChanged updates the gallery. onItemClick also sends this list to ShowBigImage.
     */
    private List<String> imglist=new ArrayList<String>();
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.gameinfo);
	        con=this;
	        if(mylovedb==null)
	    	{
	    		mylovedb = new DBHelper(this);
	    	}
	    	mylovedb.establishDb();
	        // The handler and the placeholder icon are set before the content request, because
	        // code that handles results reaches both through static fields.
	        handler = createHandler();
	        System.out.println("gameinfo!!!");
	        defaulIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.auto_serial_image_bg); 
	        String name=getIntent().getStringExtra("name");
	        // Requests content by the name from the intent. The InitGameInfo call below uses only
	        // what gameinfo holds now, and message 1 later reloads the description and
	        // screenshots.
	        TimeData.getInstance().androidclient.getGameContext(name);
	        InitGameInfo();
	        mGallery= (Gallery) findViewById(R.id.gallery);
	        // The adapter wraps imglist, which is still empty here. Screenshots appear only after
	        // handler message 1 fills the list.
	        initSimpleAdapter();
	        mGallery.setAdapter(mSimpleAdapter);
	        mGallery.setOnItemClickListener(this);
	    }
	 
	 private void initSimpleAdapter()
	    {
	    	mSimpleAdapter = new ImageShowAdapter(this,R.layout.gallery_item,imglist);
	    }
	 
	 @Override
	 protected void onDestroy()
	 {
		 super.onDestroy();
	 }
	 
	 @Override
	 protected void onPause()
	 {
		
		 super.onPause();
	 }
	 
	 @Override
	 protected void onResume()
	 {
		 super.onResume();
		 // Runs on every resume, so on first start the views are filled both here and in onCreate.
		 InitGameInfo();
	 }
	 
	 /**
	  * Fills the rounded icon (corner radius 10), the name, type, theme and picture labels, and
	  * the HTML description from TimeData.gameinfo. Nothing happens when gameinfo is null, and the
	  * WebView is left alone when the description is null.
	  */
	 public void InitGameInfo()
	    {
		 if(TimeData.getInstance().gameinfo!=null)
		 {
			 ImageView imageview=(ImageView)findViewById(R.id.gamedesiamge);
			 imageview.setBackgroundDrawable(new BitmapDrawable(Tools.toRoundCorner(TimeData.getInstance().gameinfo.getGameicon(),  10))); 
			 
			 TextView gamename=(TextView)findViewById(R.id.gamedes_name);
			 gamename.setText(TimeData.getInstance().gameinfo.getGamename());
			 
			 TextView gameleixing=(TextView)findViewById(R.id.gamedes_leixing);
			 gameleixing.setText("类型："+TimeData.getInstance().gameinfo.getGamebigtype());
			 
			 TextView gameticai=(TextView)findViewById(R.id.gamedes_ticai);
			 gameticai.setText("题材："+TimeData.getInstance().gameinfo.getTheme());
			 
			 TextView gamehuamian=(TextView)findViewById(R.id.gamedes_huamian);
			 gamehuamian.setText("画面："+TimeData.getInstance().gameinfo.getPicture());
				 
			 if(TimeData.getInstance().gameinfo.getGamecontext()!=null)
			 {
			            WebView gamecontext=(WebView)findViewById(R.id.gamedes_context);
			            gamecontext.getSettings().setJavaScriptEnabled(true);
			            gamecontext.getSettings().setSupportZoom(true);
			            // The layout's background shows through the page.
			            gamecontext.setBackgroundColor(Color.TRANSPARENT);
			            gamecontext.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			            gamecontext.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
			            // Registers these settings with the shared BrowserSettings observers, then
			            // update applies its current values to them.
			            BrowserSettings.getInstance().addObserver(gamecontext.getSettings());
			            BrowserSettings.getInstance().update();
			            // The HTML goes through Tools.changeImageSrc before loading. With a null
			            // base URL, relative links in the page have no base to resolve against.
			            gamecontext.loadDataWithBaseURL(null,Tools.changeImageSrc(TimeData.getInstance().gameinfo.getGamecontext()), "text/html", "utf-8", null);
			            gamecontext.invalidate(); //make sure we get a paint event
			 }
		 }
	    }
	 
	 /**
	  * Does what InitGameInfo does except for the WebView, and also fills size, rating and the
	  * download button. Handler message 3 runs it, and it needs gameinfo.getSize() to be non-null.
	  */
	 public void InitGameInfo2()
	    {
		 if(TimeData.getInstance().gameinfo!=null)
		 {
			 ImageView imageview=(ImageView)findViewById(R.id.gamedesiamge);
			 imageview.setBackgroundDrawable(new BitmapDrawable(Tools.toRoundCorner(TimeData.getInstance().gameinfo.getGameicon(),  10))); 
			 
			 TextView gamename=(TextView)findViewById(R.id.gamedes_name);
			 gamename.setText(TimeData.getInstance().gameinfo.getGamename());
			 
			 TextView gameleixing=(TextView)findViewById(R.id.gamedes_leixing);
			 gameleixing.setText("类型："+TimeData.getInstance().gameinfo.getGamebigtype());
			 
			 TextView gameticai=(TextView)findViewById(R.id.gamedes_ticai);
			 gameticai.setText("题材："+TimeData.getInstance().gameinfo.getTheme());
			 
			 TextView gamekaifa=(TextView)findViewById(R.id.gamedes_kaifa);
			 // A size that already ends in a unit such as M, m, MB or mb is shown as is; any other
			 // value gets "M" appended, so "120" shows as 120M and "120MB" is unchanged.
			 if(TimeData.getInstance().gameinfo.getSize().endsWith("M")||TimeData.getInstance().gameinfo.getSize().endsWith("m")
					 ||TimeData.getInstance().gameinfo.getSize().endsWith("兆")
					 ||TimeData.getInstance().gameinfo.getSize().endsWith("MB")||TimeData.getInstance().gameinfo.getSize().endsWith("mb")
					 )
				 gamekaifa.setText("大小："+TimeData.getInstance().gameinfo.getSize());
			 else
				 gamekaifa.setText("大小："+TimeData.getInstance().gameinfo.getSize()+"M");
			 
			 TextView gamehuamian=(TextView)findViewById(R.id.gamedes_huamian);
			 gamehuamian.setText("画面："+TimeData.getInstance().gameinfo.getPicture());
				 
			 RatingBar xingji=(RatingBar)findViewById(R.id.app_ratingbar);
			 try
			    {
			    	// An empty rating leaves the bar as it is. Text that won't parse, such as
			    	// "abc", or a null rating (where trim throws) is caught, and the bar falls
			    	// back to 3.5.
			    	if("".equalsIgnoreCase(TimeData.getInstance().gameinfo.getXingji()))
			    	{}
			    	else
			    	{
			    		System.out.println("星级："+TimeData.getInstance().gameinfo.getXingji());
			    		xingji.setRating(Float.parseFloat(TimeData.getInstance().gameinfo.getXingji().trim()));
			    	}
			    }
			    catch(Exception e)
			    {
			    	xingji.setRating(3.5f);
			    }
			 
			 ImageButton downbtn=(ImageButton)findViewById(R.id.xiazai);
			 // The button only sends message 2 to KaiFuMainActivity's handler, and only when that
			 // handler exists. Any download happens there.
			 downbtn.setOnClickListener(new  View.OnClickListener(){
					public void onClick(View arg0)
					{
						if(KaiFuMainActivity.handler!=null)
							KaiFuMainActivity.handler.sendEmptyMessage(2);
					}
	            });
		 }
	    }
	 
	 private Handler createHandler() {
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Message 1 assumes gameinfo is non-null. Message 3 runs the fuller fill, and
					// every other value is ignored.
					switch (msg.what) {
					case 1:
						System.out.println("gameinfo1111");
						if(TimeData.getInstance().gameinfo.getGamecontext()!=null)
						 {
							 WebView gamecontext=(WebView)findViewById(R.id.gamedes_context);
							 // The lookup can return null if the layout has no such view, so the
							 // reload is skipped in that case.
							 if(gamecontext!=null)
							 {
										 gamecontext.setBackgroundColor(Color.TRANSPARENT);
							             gamecontext.getSettings().setJavaScriptEnabled(true);
							             gamecontext.getSettings().setSupportZoom(true);
							             gamecontext.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
							             gamecontext.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
							             BrowserSettings.getInstance().addObserver(gamecontext.getSettings());
							             BrowserSettings.getInstance().update();
							             gamecontext.loadDataWithBaseURL(null,Tools.changeImageSrc(TimeData.getInstance().gameinfo.getGamecontext()), "text/html", "utf-8", null);
							             gamecontext.invalidate(); //make sure we get a paint event
							 }
						 }
						
						 // URLs are appended, not replaced, so each further message 1 adds the
						 // whole array to the gallery again.
						 if(TimeData.getInstance().gameinfo.getMoreimg()!=null)
				     	{
				     		for(int i=0;i<TimeData.getInstance().gameinfo.getMoreimg().length;i++)
				     			imglist.add(TimeData.getInstance().gameinfo.getMoreimg()[i]);
				     	}
						 if(mSimpleAdapter!=null)
							 mSimpleAdapter.notifyDataSetChanged();
						break;
					case 3:
						InitGameInfo2();
						break;
					default:
						break;
					}
				};
			};
			return handler;
		}

	@Override
	public void onRefresh()
	{
		
	}

	@Override
	public void onLoadMore() 
	{
		// The flag passed is the number of entries already in TimeData.gamedes, so the request
		// follows on from what is loaded.
		updateGameDes(TimeData.getInstance().gameinfo.getGamename(), TimeData.getInstance().gamedes.size());
	}
	
	/**
	 * With a network, asks the client for more entries and sets islogin. Without one, shows a
	 * toast and stops the load-more indicator on listView2 if it is set.
	 */
	private void updateGameDes(String id,int flag)
    {
		if(Tools.isNetWork(con))
    	{
    		TimeData.getInstance().androidclient.updataGameDes(id,flag);
    		TimeData.getInstance().islogin=true;
    	}
    	else
    	{
    		 Toast toast = Toast.makeText(con, "请连接网络!",Toast.LENGTH_SHORT);
    		 toast.show();
    		 if(listView2!=null)
    			 listView2.stopLoadMore();
    	}
    }
	
	/**
	 * Click handler for a download link. type 0 or 1 only chooses which analytics label the click
	 * is logged under.
	 */
	public class registListener implements View.OnClickListener
	{
        int type=0;//0开服详情页面 1我的关注页面
		YouXikfActivity kfactivity;
        private String url;
        public registListener(String url,int type)
        {
        	this.url=url;
        	this.type=type;
        }
        public void onClick(View v)
        {
        	// The network check only guards the prepare-count call and the analytics event. The
        	// browser or download step below runs even offline.
        	if(Tools.isNetWork(con))
        	{
        		if(TimeData.getInstance().androidclient!=null&&TimeData.getInstance().gameinfo!=null)
        		{
        			TimeData.getInstance().androidclient.addPrepareNum(TimeData.getInstance().gameinfo.getGamename());
        		}
        		if(type==0)
        		{
        			Tools.MyDownEvent(con, TimeData.getInstance().gameinfo.getGamename(),  "开服详情页面");
        		}
        		else if(type==1)
        		{
        			Tools.MyDownEvent(con, TimeData.getInstance().gameinfo.getGamename(),  "我的关注页面");
        		}
        	}
        	// When isnotice is false, the URL opens in the stock browser activity. If starting it
        	// throws, any app that handles ACTION_VIEW for the URL is used instead.
        	if(!TimeData.getInstance().isnotice)
        	{
        		try 
				{
					Intent intent = new Intent();
	                intent.setAction(Intent.ACTION_VIEW);   
	                Uri content_url = Uri.parse(url);   
	                intent.setData(content_url);   
	                intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
	                startActivity(intent);
				}
    			catch (Exception e) 
				{
    				Intent intent = new Intent();
	                intent.setAction(Intent.ACTION_VIEW);   
	                Uri content_url = Uri.parse(url);   
	                intent.setData(content_url);  
	                startActivity(intent);
				}
        	}
        	else
        	{
        		GameManagement gm=new GameManagement();
        		gm.setTitle(TimeData.getInstance().gameinfo.getGamename());
        		gm.setPicurl(TimeData.getInstance().gameinfo.getPicurl());
        		gm.setUrl(url);
        		// downid is incremented before use, so each download started here gets an id one
        		// above the last. The same id goes into the GameManagement and the service's
        		// "titleId" extra.
        		TimeData.getInstance().downid++;
				gm.setId(TimeData.getInstance().downid);
				Intent updateIntent =new Intent(GameInfoActivity.this,downService.class);
				updateIntent.putExtra("titleId",TimeData.getInstance().downid);
				updateIntent.putExtra("name", gm.getTitle());
				updateIntent.putExtra("url",gm.getUrl());
				updateIntent.putExtra("picurl",gm.getPicurl());
				startService(updateIntent);
        	}
        	// This toast is shown on every path, including offline clicks.
        	Toast toast = Toast.makeText(con, "开始下载!",Toast.LENGTH_LONG);
        	toast.show();
        }
	}
	
	
	
	/**
	 * Toggles the reminder for one server entry. index must be the entry's position in
	 * TimeData.gamedes, because its flag is set through that index.
	 */
	public class gameDesListener implements View.OnClickListener
	{
		GameInfoActivity kfactivity;
        private int index=0;
        private GameDes gamedes;
        public gameDesListener(int pos,GameDes gd)
        {
        	index=pos;
        	gamedes=gd;
        }
        public void onClick(View v)
        {
        	
        	if(!gamedes.isIslove())
        	{
        		if(Tools.isNetWork(con))
            	{
        			 TimeData.getInstance().androidclient.addPrepareNum(gamedes.getGamename());
            	}
        		Date today = new Date();
        		// kftime is in seconds, so it is scaled to milliseconds. A reminder is set only
        		// for entries that have not opened yet; an entry in the past changes nothing
        		// beyond the prepare count.
        		if(gamedes.getKftime()*1000>today.getTime())
    			{
    				System.out.println("set notice");
    				((ImageView) v).setImageResource(R.drawable.quxiao_dn);
    				TimeData.getInstance().gamedes.get(index).setIslove(true);
    				gamedes.setIslove(true);
    				// Stores the entry in the database and in mylovelist before scheduling, so
    				// list rows rebuilt later show it as set.
    				mylovedb.insertMylove(gamedes);
    				TimeData.getInstance().mylovelist.add(gamedes);
					// remind befortime minutes before the server opens
					addKfNotice(gamedes.getGamename()+gamedes.getFuname(),gamedes.getId(),gamedes.getKftime()*1000-TimeData.getInstance().befortime*60*1000);
    			}
        	}
        	else
        	{
        		Dialog dialog = null;
        		if (dialog == null) 
        		{
        			AlertDialog.Builder builder = new AlertDialog.Builder(con);
        			builder.setMessage("确认取消定闹吗？");
        			builder.setTitle("提示");
        			builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        			{
        				public void onClick(DialogInterface dialog, int which) 
        				{
        					dialog.dismiss();
        					((ImageView) v).setImageResource(R.drawable.dn_btn);
        					// Finds the first mylovelist entry whose game and server names match
        					// case-insensitively, skipping entries with null names. It cancels
        					// that entry's alarm, deletes its row and clears both flags. Returning
        					// right after remove means the index loop never continues past the
        					// removal, and only one match is removed.
        					for(int i=0;i<TimeData.getInstance().mylovelist.size();i++)
        					{
        						GameDes gd=TimeData.getInstance().mylovelist.get(i);
        						if(gd.getGamename()==null||gd.getFuname()==null)
        							continue;
        						if(gd.getGamename().equalsIgnoreCase(gamedes.getGamename())&&gd.getFuname().equalsIgnoreCase(gamedes.getFuname()))
        						{
        							delKfNotice(gd.getGamename(),gd.getId(),0);
        		    				mylovedb.deleteMylove(gd.getId());
        							gd.setIslove(false);
        							gamedes.setIslove(false);
        		    				TimeData.getInstance().mylovelist.remove(i);
        		    				return;
        						}
        					}
        					
        				}
        			});
        			builder.setNegativeButton("取消",new DialogInterface.OnClickListener()
        			{
        				public void onClick(DialogInterface dialog, int which)
        				{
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
	 * List adapter for server entries. getCount, getItem and getView read the items field, so
	 * setItems changes what this adapter shows.
	 */
	public class GameDesAdapter  extends ArrayAdapter<GameDes>
    {
		   private final Context context;
		   private List<GameDes> items;
		   
           public GameDesAdapter(Context context,  
                     int textViewResourceId, List<GameDes> items) 
           {
                    super(context, textViewResourceId, items);
                    this.items = items;
                    this.context = context;
           }
          
           public int getCount() 
           {
        	   return items.size();
           }

         
           public List<GameDes>  getItems() 
           {
        		return items;
           }
           
           public void setItems(List<GameDes>  items) 
           {
        		this.items = items;
           }
          
           public GameDes getItem(int position) 
           {
        		return items.get(position);
           }
          
           public long getItemId(int position) 
           {
        		return position;
           }

           
           public View getView(int position, View convertView, ViewGroup parent) 
           {
        	   // A recycled row is reused as is, and every field below is set again so no stale
        	   // data shows.
        	   View itemView = convertView;
        	   if(itemView == null) 
        	   {
        		   LayoutInflater mInflater = (LayoutInflater) context
   					   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		   itemView = mInflater.inflate(R.layout.show_gamedes, null);
        	   }
   
        	   GameDes task = items.get(position);
        	   
        	   TextView funame = (TextView) itemView.findViewById(R.id.gamedes_funame);
   			   funame.setText(task.getFuname());
   			   
   			   TextView gamedeskftime = (TextView) itemView.findViewById(R.id.gamedes_time);
   			   StringBuilder stringBuilder =new StringBuilder();
   			   // kftime seconds become epoch milliseconds. The weekday text comes from
   			   // Tools.DateToWeek.
   			   Date date = new Date(task.getKftime()*1000);
   			   String zhou=Tools.DateToWeek(date);
   			   Date today = new Date();
   			   // The Date constructor rolls over, so the 31st of a 31-day month plus one becomes
   			   // the 1st of the next month, and December 31 moves into January of the next year.
   			   Date tomorrow = new Date(today.getYear(), today.getMonth(), today.getDate() + 1);
		   		// Picks the label: the today prefix with HH:mm, the tomorrow prefix with HH:mm, or
		   		// otherwise yyyy-MM-dd. The weekday is appended in every case.
		   		if(date.getYear()==today.getYear()&&date.getMonth()==today.getMonth()
		   				&&date.getDate()==today.getDate())
		   		{
		   			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					// The day labels compare dates in the device's zone. The printed times and dates
					// are formatted in GMT+8.
					format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		   			stringBuilder.append("今日");
		   			stringBuilder.append(format.format(date));
		   			stringBuilder.append(" "+zhou);
		   		}
		   		else if(date.getYear()==tomorrow.getYear()&&date.getMonth()==tomorrow.getMonth()
		   				&&date.getDate()==tomorrow.getDate())
		   		{
		   			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
					format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		   			stringBuilder.append("明日");
		   			stringBuilder.append(format.format(date));
		   			stringBuilder.append(" "+zhou);
		   		}
		   		else
		   		{
		   			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
					stringBuilder.append(format.format(date));
					stringBuilder.append(" "+zhou);
		   		}
				   			
   			   gamedeskftime.setText(stringBuilder.toString());
   			   
   			ImageButton  setnotice= (ImageButton) itemView.findViewById(R.id.setnotice);
	   			
	   			System.out.println(TimeData.getInstance().mylovelist.size());
	   			// The flag is reset and then recomputed from mylovelist on every bind, matching
	   			// game and server names case-insensitively. A match also sets type to 1.
	   			task.setIslove(false);
	   			if(TimeData.getInstance().mylovelist.size()>0)
				{
					for(GameDes gd:TimeData.getInstance().mylovelist)
					{
						if(gd.getGamename()==null||gd.getFuname()==null)
							continue;
						if(gd.getGamename().equalsIgnoreCase(task.getGamename())&&gd.getFuname().equalsIgnoreCase(task.getFuname()))
		   				{
							task.setType(1);
							task.setIslove(true);
							System.out.println("islove");
							break;
		   				}
					}
				}
	   			
	   			if(!task.isIslove())
	   			{
	   				setnotice.setImageResource(R.drawable.dn_btn);
	   			}
	   			else
	   			{
	   				setnotice.setImageResource(R.drawable.quxiao_dn);
	   			}
	   			
   			
   				// Entries that have already opened hide the button. Only visible buttons get a
   				// listener carrying this row's position.
   				if(task.getKftime()*1000<=today.getTime())
   				{
   					setnotice.setVisibility(View.GONE);
   				}
   				else
   				{
   					setnotice.setVisibility(View.VISIBLE);
   					setnotice.setOnClickListener(new gameDesListener(position,task));
   				}
				  
			   return itemView;
           }
           
    }
	
	
	/**
	 * Schedules an RTC_WAKEUP broadcast to AlarmReceiver at target, in epoch milliseconds. The id
	 * cast to int is the request code, so ids that share their low 32 bits replace each other's
	 * alarm.
	 */
	public void addKfNotice(String title,long id,long target)
	{
		Intent intent = new Intent(this, AlarmReceiver.class);
		Bundle bundle =new Bundle();
		bundle.putString("title", title);
		bundle.putInt("flag",  AlarmReceiver.TimerID);
		bundle.putLong("id",  id);
		bundle.putInt("type",  0);
		intent.putExtras(bundle);
		// delKfNotice builds the same component and request code. PendingIntent matching ignores
		// extras, so the "type" extra that only this method adds does not stop cancel from finding
		// the alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, (int)id, intent, 0);
		if(alarm==null)
			alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, target, sender);
		System.out.println("alarm set!");
		// Logs one analytics event for each alarm set.
		MobclickAgent.onEvent(this, "set youxi naozhong", "pass", 1);
		return;
	}
	
	/**
	 * Fetched on first use by either method and then reused.
	 */
	AlarmManager alarm = null;
	public void delKfNotice(String title,long id,long target)
	{
		Intent intent = new Intent(this, AlarmReceiver.class);
		Bundle bundle =new Bundle();
		bundle.putString("title", title);
		bundle.putInt("flag",  AlarmReceiver.TimerID);
		bundle.putLong("id",  id);
		intent.putExtras(bundle);
		PendingIntent sender = PendingIntent.getBroadcast(this, (int)id, intent, 0);
		if(alarm==null)
			alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(sender);
		return;
	}


	@Override
	public View makeView() {
		
		return null;
	}
	
	
	/**
	 * Gallery adapter over screenshot URLs. It reads the items field in the same way as
	 * GameDesAdapter.
	 */
	public class ImageShowAdapter  extends ArrayAdapter<String>
    {
		   private final Context context;
		   private List<String> items;
		   
           public ImageShowAdapter(Context context,  
                     int textViewResourceId, List<String> items) 
           {
                    super(context, textViewResourceId, items);
                    this.items = items;
                    this.context = context;
           }
          
           public int getCount() 
           {
        	   return items.size();
           }

         
           public List<String>  getItems() 
           {
        		return items;
           }
           
           public void setItems(List<String>  items) 
           {
        		this.items = items;
           }
          
           public String getItem(int position) 
           {
        		return items.get(position);
           }
          
           public long getItemId(int position) 
           {
        		return position;
           }

           
           public View getView(int position, View convertView, ViewGroup parent) 
           {
        	   View itemView = convertView;
        	   if(itemView == null) 
        	   {
        		   LayoutInflater mInflater = (LayoutInflater) context
   					   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		   itemView = mInflater.inflate(R.layout.gallery_item, null);
        	   }
        	   
        	   ImageView img = (ImageView) itemView.findViewById(R.id.image);
	   			String imgurl = items.get(position);
	   			// The placeholder is set first so a recycled view never shows the previous image
	   			// while the new one loads.
	   			img.setImageResource(R.drawable.auto_serial_image_bg);
	   			String imagename=Tools.getImageName(imgurl);
				// Uses a bitmap already stored under the name Tools derives from the URL, and
				// falls back to loading it asynchronously.
				Bitmap tembitmap=Tools.ReadBitmap(imagename);
				if(tembitmap!=null)
				{
					img.setImageBitmap(tembitmap);
				}
				else
				{
					getBitmap2(imgurl, img);
				}
			   return itemView;
           }
           
    }
	
	/**
	 * Needs a non-null picurl. A path that does not start with "http" is prefixed with
	 * TimeData.server, so "/img/a.png" becomes server + "/img/a.png".
	 */
	public static void getBitmap2(String picurl,ImageView imageView)
    {
    	if(!picurl.startsWith("http"))
    	{
    		StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().server); 
			stringb.append(picurl);
			picurl=stringb.toString();
    	}
    	
    	// The full URL is put in the view's tag before loading, and the loader reads its target
    	// from the view passed to loadBitmap. Each call builds a new loader bound to the static
    	// handler.
    	imageView.setTag(picurl);
    	AsynImageLoader2 mImageAsynLoader = new AsynImageLoader2(handler);
    	mImageAsynLoader.loadBitmap(imageView, defaulIcon);
    			
    	 
    }
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{
		Intent intent = new Intent();
		 // The cast holds because imglist is created as an ArrayList. Only the whole list is sent;
		 // the clicked position is not.
		 intent.putStringArrayListExtra("imglist",(ArrayList<String> )imglist);
		intent.setClass(con, ShowBigImage.class);
		con.startActivity(intent);
	}
}
