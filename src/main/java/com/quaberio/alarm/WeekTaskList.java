/*
 * Shows a fixed three-row list of weekly tasks (sign-in, share, lottery) and updates those rows
 * from JSON that reaches the screen through a Handler. onCreate loads a placeholder icon, creates
 * this screen's handler and publishes it statically, registers the WeChat API, builds the rows in
 * initList, then asks the client for the daily reward state. The handler and the adapter both
 * address rows by index 0, 1 and 2, so initList must keep that order. Message 1 rewrites the rows,
 * message 2 asks for the reward state again, message 5 ends a load-more, and message 100
 * re-enables the lottery button.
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
import com.quaberio.model.WeekTask;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeekTaskList extends BaseActivity implements XListView.IXListViewListener{
	WeekTaskAdapter weekTaskAdapter;
	private XListView listView;	
	private List<WeekTask> weeklist = new ArrayList<WeekTask>();
	Context con;
    /**
     * Placeholder bitmap passed to the image loader in getBitmap; each onCreate decodes it again.
     */
    public static Bitmap defaulIcon;
	public static Handler handler;
	private Handler myhandler;
	public static IWXAPI api;
	/**
	 * True from a lottery launch until message 100 arrives about two seconds later.
	 */
	private boolean isgolottery=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.tasklay2);
 		con=this;
 	    defaulIcon=BitmapFactory.decodeResource(getResources(),
	  				  R.drawable.auto_serial_image_bg);
 	    	// Static so other classes can post to this screen. Each onCreate replaces it, and
 	    	// onDestroy clears it.
 	    	handler=myhandler=createHandler();
 	    	
 	   	// Built and registered with the appid kept in TimeData, so the static api is bound to that
 	   	// id.
 	   	api = WXAPIFactory.createWXAPI(this, TimeData.getInstance().appid, false);
    	api.registerApp(TimeData.getInstance().appid);
 	    	initList();
 	        // With no client yet, the rows keep the defaults that initList sets.
 	        if(TimeData.getInstance().androidclient!=null)
 	        TimeData.getInstance().androidclient.GetDayJL();

    }

	/**
	 * Rebuilds the three rows in the fixed order the handler relies on. It turns off both
	 * pull-refresh and pull-load; only message 5 can turn pull-load back on.
	 */
	public void initList() {
		System.out.println("init kf list!");
		listView= (XListView) findViewById(R.id.tasklist2);
		// Removing the list from itself empties it, so a repeat call does not append a second set
		// of rows; the adapter is handed this same list object.
		weeklist.removeAll(weeklist);
		WeekTask wt=new WeekTask();
		wt.setId(1);
			wt.setTitle("每周签到任务");
			// The sign-in row starts at (1/1) with state 0; message 1 with istime true changes it
			// to (0/1) with state 1.
			wt.setMaxtimes(1);
		    wt.setHastimes(1);
		    wt.setLastday(0);
		    wt.setState(0);
		    wt.setType(0);
			weeklist.add(wt);
			WeekTask wt2=new WeekTask();
		    wt2.setId(2);
			wt2.setTitle("每周分享任务");
			wt2.setMaxtimes(3);
		    wt2.setHastimes(0);
		    wt2.setLastday(0);
		    wt2.setState(0);
		    wt2.setType(0);
			weeklist.add(wt2);
			
			
			// The lottery row sets only cjtimes, because getView hides the count for any row past
			// index 1.
			WeekTask wt3=new WeekTask();
		    wt3.setId(3);
			wt3.setTitle("幸运大抽奖");
		    wt3.setCjtimes(0);
		    wt3.setState(0);
		    wt3.setType(0);
			weeklist.add(wt3);
	        weekTaskAdapter = new WeekTaskAdapter(this, R.layout.show_weektask, weeklist);
	        listView.setPullLoadEnable(false);
	        listView.setPullRefreshEnable(false);
            listView.setAdapter(weekTaskAdapter);
            listView.setXListViewListener(this);
	}
	public Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Sent to this handler two seconds after a lottery launch, so a second tap within
				// that window does nothing.
				case 100:
					isgolottery=false;
					break;
				case 1:
			        // Defaults that apply if the JSON fails. The fields are read in order, so a
			        // reply missing "cjtimes" still applies istime, isfx and maxtimes, and cjtimes
			        // stays 0.
			        boolean istime=false;
			        String maxtimes="3";
			        int cjtimes=0;
			        int fxtimes=0;
					try {
								// msg.obj must be a String; only JSONException is caught here.
								JSONObject jsonObject = new JSONObject((String)msg.obj);
										istime=jsonObject.getBoolean("istime");
										fxtimes=jsonObject.getInt("isfx");
										maxtimes=jsonObject.getString("maxtimes");
										cjtimes=jsonObject.getInt("cjtimes");
										System.out.println("get day jiangli!+"+istime+"fxtimes:"+fxtimes);

										} catch (JSONException e) {
											e.printStackTrace();
										}
					System.out.println("what 1："+istime);
					// State 1 enables the sign-in claim in the click listener; the count then
					// shows what is left, (0/1) when signing in is possible and (1/1) when it is
					// not.
					if(istime){//可以签到
						weeklist.get(0).setState(1);
						weeklist.get(0).setHastimes(0);
					}else{
						weeklist.get(0).setState(0);
						weeklist.get(0).setHastimes(1);
					}
					// isfx counts shares already made, and the row shows the remainder. With
					// maxtimes "3" and isfx 1, state becomes 1 and the row reads (2/3); with isfx
					// 0 it reads (3/3) with state 0. maxtimes must hold a numeric string for
					// parseInt.
					if(fxtimes==0){
						weeklist.get(1).setState(0);
						weeklist.get(1).setHastimes(Integer.parseInt(maxtimes));
						weeklist.get(1).setMaxtimes(Integer.parseInt(maxtimes));	
					}else{
						weeklist.get(1).setState(1);
						weeklist.get(1).setHastimes(Integer.parseInt(maxtimes)-fxtimes);
						weeklist.get(1).setMaxtimes(Integer.parseInt(maxtimes));	
					}
					// The adapter holds weeklist itself, so notifyDataSetChanged redraws the rows
					// with the values just set.
					weeklist.get(2).setCjtimes(cjtimes);
					weekTaskAdapter.notifyDataSetChanged();
					// Passes the current log size as the starting offset for the task-log request.
					if (TimeData.getInstance().androidclient != null)
						TimeData.getInstance().androidclient.getTaskLog(
								TimeData.getInstance().loglist.size());
					// Expects MGameActivity.handler to be set already.
					MGameActivity.handler.sendEmptyMessage(11);
					break;
				// Asks for the reward state again; the reply is expected as message 1, which
				// redraws the rows.
				case 2:
					if(TimeData.getInstance().androidclient!=null)
		 	        TimeData.getInstance().androidclient.GetDayJL();
					 initBaseView();
					break;
				// Turns pull-load back on unless TimeData marks the game list as finished, and
				// stopLoadMore ends the footer's loading state.
				case 5:
				System.out.println("kaifu 5555555");
		             if(TimeData.getInstance().isgmover){
			        	 listView.setPullLoadEnable(false);
			         }else{
			        	 listView.setPullLoadEnable(true);
			         }
			       weekTaskAdapter.notifyDataSetChanged();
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
	 * Holds a row's subviews in the row's tag, so a recycled view skips the findViewById calls.
	 */
	private class ViewHolder {
		public TextView task_title;
		public TextView task_times;
		public TextView task_lastday;
		public ImageButton downicon;
		public ImageView gameicon;
	}
	public class WeekTaskAdapter extends ArrayAdapter<WeekTask> {
		private final Context context;
		private List<WeekTask> items;

		public WeekTaskAdapter(Context context, int textViewResourceId,
				List<WeekTask> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
			System.out.println("new adapter!");
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<WeekTask> getItems() {
			return items;
		}

		/**
		 * Changes only this field; the list that the ArrayAdapter superclass holds stays the one
		 * from the constructor.
		 */
		public void setItems(List<WeekTask> items) {
			this.items = items;
		}

		@Override
		public WeekTask getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Each row's id is its position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
	
			// 进行优化
			View itemView = convertView;
			ViewHolder holder;
			if (itemView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = vi.inflate(R.layout.show_weektask, null);
				holder = new ViewHolder();
				holder.task_title = (TextView) itemView
						.findViewById(R.id.task_gamename);
				holder.task_times = (TextView) itemView
						.findViewById(R.id.task_times);
				holder.task_lastday = (TextView) itemView
						.findViewById(R.id.task_lastday);
				holder.downicon = (ImageButton) itemView
						.findViewById(R.id.task_btn);
				holder.gameicon = (ImageView) itemView
						.findViewById(R.id.task_gameicon);

				itemView.setTag(holder);

			} else {
				holder = (ViewHolder) itemView.getTag();
			}

			if (items.size() > 0) {
				final WeekTask task = items.get(position);
				// Each row's icons depend on its position, not its data: 0 is sign-in, 1 is share,
				// and any other position is lottery.
				// Only the lottery row hides its count; a recycled view shows it again.
				holder.task_times.setVisibility(View.VISIBLE);
				if (position==0){
					holder.gameicon.setImageResource(R.drawable.week_lb1);
					// State 0 shows the inactive button image and any other state shows the active
					// one; rows 0 and 1 do the same.
					if(task.getState()==0){
					holder.downicon.setImageResource(R.drawable.week_qd2);
					}else{
					holder.downicon.setImageResource(R.drawable.week_qd);						
					}
					holder.task_times.setText("("+task.getHastimes()+"/"+task.getMaxtimes()+")");
				}else if(position==1){
					holder.gameicon.setImageResource(R.drawable.week_lb2);
					if(task.getState()==0){
					holder.downicon.setImageResource(R.drawable.week_fx2);
					}else{
					holder.downicon.setImageResource(R.drawable.week_fx);						
					}
					holder.task_times.setText("("+task.getHastimes()+"/"+task.getMaxtimes()+")");
				}else{
					holder.gameicon.setImageResource(R.drawable.weekcj);
					holder.downicon.setImageResource(R.drawable.week_cj);
					holder.task_times.setVisibility(View.GONE);
					
				}
				holder.task_title.setText(task.getTitle());
				// A lastday of 0 hides the days-left text. initList sets 0 on rows 0 and 1, so
				// that text only shows if lastday is changed later.
				if(task.getLastday()==0){
				holder.task_lastday.setVisibility(View.GONE);
				}else{
				holder.task_lastday.setVisibility(View.VISIBLE);	
				holder.task_lastday.setText("还剩:" +task.getLastday()+" 天");
					
				}

				// The listener is set again on every bind so a recycled view acts on the position
				// and task it now shows.
				holder.downicon
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if(position==0){
									// The coin claim runs only when message 1 has set state 1.
									if(task.getState()==1)
									addCoinNew(0,"denglu");
								}else if(position==1){
								    // The share row passes its click to MainActivity as message 5.
								    MainActivity.sendHandlerMessage(5);
								}else{
							      if(!isgolottery){
									Intent intent=new Intent();
									intent.setClass(WeekTaskList.this, LotteryActivity.class);
									con.startActivity(intent);
									// The flag blocks a second launch until message 100 arrives,
									// sent to this screen's own handler.
									isgolottery=true;
									 myhandler.sendEmptyMessageDelayed(100,2000);
							      }
								}
							}
						});
				
			

			}
		
			return itemView;
		}

	}
	/**
	 * Opens KaiFuMainActivity with the name as the "name" extra and reports interest in that name
	 * to the client; with no network it only shows a toast.
	 */
	public class mButtonListener implements View.OnClickListener {
		YouXikfActivity kfactivity;
		private String name;
		private int index;

		public mButtonListener(KaiFuMessage kfm,String name) {
			this.name = name;
		}
		public mButtonListener(String name) {
			this.name = name;
		}
		@Override
		public void onClick(View v) {
			if(Tools.isNetWork(con)){
				Intent intent=new Intent();
				intent.putExtra("name", name);
				intent.setClass(WeekTaskList.this, KaiFuMainActivity.class);
				con.startActivity(intent);
				TimeData.getInstance().androidclient.addInterestNum(name);
			}else{
					 Toast toast=Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
					 toast.show();
			}
		}
	}

	/**
	 * picurl must not be null. A value that does not start with "http" is prefixed with the server
	 * address, so "/a.png" becomes server + "/a.png".
	 */
	public static void getBitmap(String picurl, ImageView imageView) {
		if (!picurl.startsWith("http")) {
		StringBuffer stringb = new StringBuffer();
		stringb.append(TimeData.getInstance().server);
		stringb.append(picurl);
		picurl = stringb.toString();
	}
	// The loader gets the URL through the view's tag, and it is given the static handler, which is
	// null once this screen is destroyed.
	imageView.setTag(picurl);
	AsynImageLoader mImageAsynLoader = new AsynImageLoader(handler);
	mImageAsynLoader.loadBitmap(imageView, defaulIcon);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets go of this screen, unless a newer one holds the static handler.
		if(handler==myhandler){
			handler=null;
		}
	}
	/**
	 * Left empty; initList turns off pull-refresh, so this is not triggered.
	 */
	@Override
	public void onRefresh() {
		
	}
	@Override
	public void onLoadMore() {
	    	    // Asks for more game messages, passing the sizes of both game lists and a type of
	    	    // 2; message 5 later ends the loading footer.
	    	    if(Tools.isNetWork(con)){
	        TimeData.getInstance().androidclient.updataGameMessage(TimeData.getInstance().yeyoulist.size(),TimeData.getInstance().shouyoulist.size(),2);	
	        }else{
		 Toast toast=Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
		 toast.show();
           // With no network, the footer is stopped at once so it does not keep showing a load.
           if(listView!=null)
        	   listView.stopLoadMore();
		}
	}
	
	
}
