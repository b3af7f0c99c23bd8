/*
 * Runs an eight-cell prize wheel. A prize list from the server fills the cells, and a tap starts a
 * spin that is paid for either by a free chance or by coins times a chosen multiplier. One Handler
 * drives the flow: message 10 loads the list, message 9 carries the draw result, message 8 moves
 * the highlight one cell and reschedules itself, and message 1 shows the refusal dialog. The spin
 * runs while the draw request is pending, checks partway through for a reply, then slows down to
 * land on the won cell. Balance, prize list and client live in the shared TimeData singleton, and
 * other screens learn of balance changes through their static handlers.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.model.XMGift;
import com.quaberio.sound.MySoundPool;
import com.quaberio.util.Tools;
import com.quaberio.view.CustomProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class LotteryActivity extends Activity{
	/**
	 * Static so other classes can post to it; getBitmap hands it to AsynImageLoader. It is
	 * cleared when its screen is destroyed.
	 */
	public static Handler Lotteryhandler;
	/**
	 * The handler this instance created, kept so onDestroy can tell whether the static field still
	 * points at it.
	 */
	private Handler myhandler;
	public Context con;
	private int times = 0;//免费抽奖次数
	private boolean islottery = false;//正在转动
	private int mul = 1;//倍率
	private int mincoin = 2;//底底
	/**
	 * Counts steps during acceleration and cruise; it also makes the start sound play only on the
	 * first step.
	 */
	private int musindex = 0;//音效
	private int index = 0;//走到哪一个位置。
	/**
	 * Set from the draw reply: true means the draw succeeded and the spin may run on to the prize.
	 */
	private boolean haschanse = false;
	/**
	 * True once any reply to the current draw has arrived, accepted or refused; every end of a
	 * spin clears it.
	 */
	private boolean isgetlotterylast = false;
	/**
	 * Zero-based cell the spin must stop on, taken from the reply's gift id.
	 */
	private int finalindex = 0;
	
	private int cellcount = 8;
	private int timemul  = 7;//转动的次数
	
	/**
	 * Step delays in milliseconds, slowest first. Acceleration reads them forward, cruise reuses
	 * the last one (50), and the final slowdown reads them backward.
	 */
	private int[] timecon = {410,330,260,200,150,110,80,60,50};
	
	MySoundPool music;
	/**
	 * Text for lottery_nochanse; a refused draw replaces it with the server's info.
	 */
	String ts_msg = "您的熊猫币余额不足";
	
	CustomProgressDialog xmwdialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lottery_view);
		con = this;
		// The handler is installed before the list request and the views are set up, so anything
		// posting to Lotteryhandler finds it.
		Lotteryhandler = myhandler = createHandler();
		xmwdialog = CustomProgressDialog.createDialog(con);
		xmwdialog.setMessage("数据加载中...");
		// Only case 10 dismisses this dialog, after the whole list reply has parsed.
		xmwdialog.show();
		
		music = new MySoundPool();
		music.initSoundPool(con);
		TimeData.getInstance().androidclient.getxmcjlist();
		initView();
	}
	
	public void initView(){
		TextView lottery_coinnow = (TextView)findViewById(R.id.lottery_coinnow);
		TextView lottery_mulnow = (TextView)findViewById(R.id.lottery_mulnow);
		lottery_coinnow.setText("当前熊猫币："+TimeData.getInstance().xmcoin);
		lottery_mulnow.setText("当前倍率："+mul);
		
		ImageView lottery_go = (ImageView)findViewById(R.id.lottery_go);
		if(lottery_go != null && !islottery){
			lottery_go.setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					if(!islottery){
						// Free chances are spent first, at multiplier 1 and with no local
						// deduction. Only when none remain does the coin path open, and the
						// multiplier dialog appears only if the balance covers at least one base
						// cost.
						if(times >0){
							System.out.println("go");
							TimeData.getInstance().androidclient.getxmcj(1);
							// The first step waits half the entry delay of the current cell; index
							// is 0..7 here because every spin end wraps it.
							Lotteryhandler.sendEmptyMessageDelayed(8, timecon[index]/2);
							islottery = true;
						}else{
							if(TimeData.getInstance().xmcoin < mincoin){
								lottery_nochanse();
							}else{
								lottery_mul();
							}
						}
					}
				}
				
			});
		}
	}
	
	private Handler createHandler() {
		
		Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch ( msg.what ) {
					// Sent by lottery_mul when the chosen multiplier costs more than the balance.
					case 1:
						lottery_nochanse();
					break;
					case 8:
						index++;
						// Lights the new cell and clears the previous one. getlottId wraps by
						// cellcount, so index may run far past 8.
						LinearLayout ibt1 = (LinearLayout) findViewById(getlottId(index)[0]);
						ibt1.setBackgroundResource(R.drawable.little_bingo);
						LinearLayout ibtold = (LinearLayout) findViewById(getlottId(index-1)[0]);
						ibtold.setBackgroundResource(R.drawable.little_normal);
						// Acceleration lasts while index is below 9. A spin starting from cell s
						// gets only steps s+1 to 8 here, so later starting cells accelerate less.
						if(index < timecon.length){
							musindex++;
							if(musindex == 1){
								music.playSounds(con, 1, 0);
							}
							Lotteryhandler.sendEmptyMessageDelayed(8, timecon[index]);
						}else if(musindex <timecon.length*(timemul-1)+finalindex-timecon.length*timemul%cellcount){//7圈
							musindex++;
							if(index%6 ==0){
								music.playSounds(con, 2, 0);
							}
							// The checkpoint sits at index 39 + finalindex, inside cruise. With no
							// reply yet the spin aborts with the network-failure dialog; a refused
							// draw shows the refusal; a successful draw keeps cruising.
							if(index == timecon.length*(timemul-1)+finalindex-timecon.length*timemul%cellcount-cellcount){
								if(!isgetlotterylast){//没收到数据连接超时
									sockitfalse();
									index = index%cellcount;
									musindex = 0;
									isgetlotterylast = false;
									islottery = false;
									// A paid spin's cost was taken locally, so here and on a
									// refusal below the balance is asked for again, as after a
									// prize; the dialog's OK shows it.
									TimeData.getInstance().isxmget = false;
									TimeData.getInstance().androidclient.getxmcoin();
									break;
								}
								if(haschanse){
									Lotteryhandler.sendEmptyMessageDelayed(8, timecon[timecon.length-1]);
								}else{
									lottery_nochanse();
									musindex = 0;
									index = index%cellcount;
									isgetlotterylast = false;
									islottery = false;
									TimeData.getInstance().isxmget = false;
									TimeData.getInstance().androidclient.getxmcoin();
								}
							}else{
								Lotteryhandler.sendEmptyMessageDelayed(8, timecon[timecon.length-1]);
							}
						}else if(index <timecon.length*timemul+finalindex-timecon.length*timemul%cellcount){
							if(index < timecon.length*timemul+finalindex-timecon.length*timemul%cellcount-4){
								if(index%6 ==0){
									music.playSounds(con, 2, 0);
								}
							}
							
							// Four steps before the stop a distinct sound replaces the
							// every-sixth-step tick.
							if(index == timecon.length*timemul+finalindex-timecon.length*timemul%cellcount-4){
								music.playSounds(con, 3, 0);
							}
							Lotteryhandler.sendEmptyMessageDelayed(8, timecon[timecon.length*timemul+finalindex-timecon.length*timemul%cellcount-index-1]);
						}else{
							// Landed. The prize is read at finalindex, index wraps so the next
							// spin starts from this cell, and a fresh balance is requested for the
							// dialog's OK to show.
							music.playSounds(con, 5, 0);
							XMGift gift = TimeData.getInstance().Lotterylist.get(finalindex);
							lottery_congratulation(gift);
							index = index%cellcount;
							musindex = 0;
							isgetlotterylast = false;
							islottery = false;
							TimeData.getInstance().isxmget = false;
							TimeData.getInstance().androidclient.getxmcoin();
						}
					break;
					case 9:
						try{
							if(msg.obj != null){
								JSONObject jsonObject = new JSONObject((String)msg.obj);
								// Any parsed reply counts as received, so the checkpoint will not
								// treat a refusal as a timeout.
								isgetlotterylast =true;
								if(jsonObject.getBoolean("hastimes")){
									JSONObject getcj = jsonObject.getJSONObject("xmgift");
									// Server gift ids start at 1, cell positions at 0.
									finalindex = getcj.getInt("id")-1;
									
									haschanse = true;
									TextView lotterynum = (TextView)findViewById(R.id.lottery_num);
									// The reply's remaining free-chance count replaces the local
									// one.
									times = jsonObject.getInt("times");
									lotterynum.setText("您还剩下"+times+"次免费抽奖机会");
								}else{
									haschanse = false;
									ts_msg = jsonObject.getString("info");
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					break;
					case 10:
						try {
							JSONObject getcjlist = new JSONObject((String)msg.obj);
							
							TextView timeabout = (TextView)findViewById(R.id.timeabout);
							TextView lotteryrule = (TextView)findViewById(R.id.lottery_rule);
							
							JSONArray jsarray = getcjlist.getJSONArray("cjlist");
							
							// Passing the list to its own removeAll empties it before the refill.
							TimeData.getInstance().Lotterylist.removeAll(TimeData.getInstance().Lotterylist);
							for(int i=0; i<jsarray.length(); i++){
								XMGift xmgift = new XMGift();
								xmgift.setTitle(jsarray.getJSONObject(i).getString("title"));
								xmgift.setPicurl(jsarray.getJSONObject(i).getString("picurl"));
								xmgift.setType(jsarray.getJSONObject(i).getInt("type"));
								xmgift.setNum(jsarray.getJSONObject(i).getInt("num"));
								TimeData.getInstance().Lotterylist.add(xmgift);
								// Cells are chosen by i % 8, so a list longer than eight reuses
								// cells, while Lotterylist keeps every entry in order for
								// finalindex lookups.
								setLottery(getlottId(i),xmgift);
							}
							
							TextView lotterynum = (TextView)findViewById(R.id.lottery_num);
							times = getcjlist.getInt("lasttimes");
							lotterynum.setText("您还剩下"+times+"次免费抽奖机会");
							
							// Base cost of one spin at multiplier 1; a paid spin costs mul times
							// this.
							mincoin = getcjlist.getInt("min_coin");
							timeabout.setText(getcjlist.getString("info1"));
							lotteryrule.setText(getcjlist.getString("info2"));
							if(!getcjlist.getBoolean("isopen")){//关闭转盘
								lotteryclosed();
							}
							xmwdialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					break;
					
				}
			}
		};
		return handler;
	}
	
	/**
	 * Returns the container, image and text view ids of cell index % 8. The default arm covers
	 * remainder 7, and the spin relies on the wrap to let index run many laps.
	 */
	private int[] getlottId(int index){
		int[] lotId = new int[3];
		switch(index%cellcount){
			case 0:
				lotId[0] = R.id.lottery_id1;
				lotId[1] = R.id.lottery_img1;
				lotId[2] = R.id.lottery_text1;
				break;
			case 1:
				lotId[0] = R.id.lottery_id2;
				lotId[1] = R.id.lottery_img2;
				lotId[2] = R.id.lottery_text2;
				break;
			case 2:
				lotId[0] = R.id.lottery_id3;
				lotId[1] = R.id.lottery_img3;
				lotId[2] = R.id.lottery_text3;
				break;
			case 3:
				lotId[0] = R.id.lottery_id4;
				lotId[1] = R.id.lottery_img4;
				lotId[2] = R.id.lottery_text4;
				break;
			case 4:
				lotId[0] = R.id.lottery_id5;
				lotId[1] = R.id.lottery_img5;
				lotId[2] = R.id.lottery_text5;
				break;
			case 5:
				lotId[0] = R.id.lottery_id6;
				lotId[1] = R.id.lottery_img6;
				lotId[2] = R.id.lottery_text6;
				break;
			case 6:
				lotId[0] = R.id.lottery_id7;
				lotId[1] = R.id.lottery_img7;
				lotId[2] = R.id.lottery_text7;
				break;
			default:
				lotId[0] = R.id.lottery_id8;
				lotId[1] = R.id.lottery_img8;
				lotId[2] = R.id.lottery_text8;
				break;
		}
		return lotId;
	}
	
	public void setLottery(int[] id, XMGift gift){		//设置转盘上的数据
		
		TextView textView = (TextView)findViewById(id[2]);
		textView.setText(gift.getTitle());
		
		// Looks for a locally saved image by the name derived from the URL; only when none is read
		// does it fall back to the network.
		String imagename = Tools.getImageName(gift.getPicurl());
		Bitmap tembitmap = Tools.ReadBitmap(imagename);
		
		ImageView imageview = (ImageView)findViewById(id[1]);
		
		if(tembitmap != null){
			
			BitmapDrawable bd= new BitmapDrawable(tembitmap);
			imageview.setVisibility(View.VISIBLE);
			imageview.setBackgroundDrawable(bd);
			
		}else{
			getBitmap(gift.getPicurl(),imageview);
		}		
	}
	
	public void getBitmap(String picurl, ImageView imageview){	//获取网络图片
		
		// Relative paths get the TimeData server prefix; absolute http(s) URLs pass through
		// unchanged.
		if(!picurl.startsWith("http")){
			
			StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl = stringb.toString();
		}
		
		// The URL goes on the view's tag before the load; loadBitmap itself receives only the view
		// and null.
		imageview.setTag(picurl);
		AsynImageLoader asynImageLoader = new AsynImageLoader(Lotteryhandler);		
		
		asynImageLoader.loadBitmap(imageview, null);
	}

	
	public Handler getHandler() {
		return Lotteryhandler;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops this screen's pending steps and lets go of it, unless a newer screen holds the
		// static handler.
		myhandler.removeCallbacksAndMessages(null);
		if(Lotteryhandler == myhandler){
			Lotteryhandler = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while a spin runs. Otherwise the screen finishes and TaskLogList, if
		// its handler exists, gets message 7.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(islottery){
				return true;
			}
			this.finish();
			if(TaskLogList.handler != null){
				TaskLogList.handler.sendEmptyMessage(7);
			}
		}
		return false;
	}
	
	/**
	 * Single-button dialog for a draw with no reply. OK refreshes both coin views from TimeData,
	 * and if building the dialog throws, a Toast shows the same text.
	 */
	public void sockitfalse(){//没收到消息
		try{
			final Dialog dialog = new Dialog(con,R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_ts);
			
			TextView title_dialog=(TextView)dialog.findViewById(R.id.dialog_text);
			TextView bind = (TextView)dialog.findViewById(R.id.dia_bind);
			TextView exit = (TextView)dialog.findViewById(R.id.dia_exit);
			
			title_dialog.setText("网络连接失败，请重试");
			
			bind.setText("确 定");
			bind.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View arg0) {
					
					TextView coin = (TextView)findViewById(R.id.cointv);
					if(coin!=null){
						coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
					}
					TextView lottery_coinnow = (TextView)findViewById(R.id.lottery_coinnow);
					lottery_coinnow.setText("当前熊猫币："+TimeData.getInstance().xmcoin);
					dialog.dismiss();
				}	
			});
			exit.setVisibility(View.GONE);
			exit.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}	
			});
			
			dialog.show();
		}catch(Exception e){
			Toast.makeText(con, "网络连接失败，请重试", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Shown when the list reply has isopen false; OK refreshes only the cointv view, which may not
	 * exist on this layout.
	 */
	public void lotteryclosed(){
		try{
		final Dialog dialog = new Dialog(con,R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_ts);
		
		TextView title_dialog=(TextView)dialog.findViewById(R.id.dialog_text);
		TextView bind = (TextView)dialog.findViewById(R.id.dia_bind);
		TextView exit = (TextView)dialog.findViewById(R.id.dia_exit);
		
		title_dialog.setText("此功能已关闭！");
		
		bind.setText("确 定");
		bind.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View arg0) {
				
				TextView coin = (TextView)findViewById(R.id.cointv);
				if(coin!=null){
					coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
				}
				dialog.dismiss();
			}	
		});
		exit.setVisibility(View.GONE);
		exit.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				
				dialog.dismiss();
			}	
		});
		

		dialog.show();
		}catch(Exception e){
			Toast.makeText(con, "此功能已关闭！", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	public void lottery_congratulation(final XMGift gift){//恭喜
		try{
			// The prize text uses mul before it is reset below. For example, num 5 at multiplier 3
			// shows 15, and the balance line shows xmcoin + 15 without changing xmcoin, until the
			// requested balance arrives.
			final Dialog dialog = new Dialog(con,R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_ts);
			
			TextView title_dialog=(TextView)dialog.findViewById(R.id.dialog_text);
			
			TextView bind = (TextView)dialog.findViewById(R.id.dia_bind);
			TextView exit = (TextView)dialog.findViewById(R.id.dia_exit);
			
			title_dialog.setText("恭喜您抽到"+gift.getNum()*mul+"个熊猫币");
			
			TextView lottery_coinnow = (TextView)findViewById(R.id.lottery_coinnow);
			TextView lottery_mulnow = (TextView)findViewById(R.id.lottery_mulnow);
			lottery_coinnow.setText("当前熊猫币："+(TimeData.getInstance().xmcoin+gift.num*mul));
			// Reset so the next paid spin starts at multiplier 1.
			mul =1;
			lottery_mulnow.setText("当前倍率："+mul);
			bind.setText("确 定");
			bind.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View arg0) {
					// OK also tells QiangHaoActivity and MGameActivity, when their handlers exist,
					// to refresh.
					music.playSounds(con, 4, 0);
					if(QiangHaoActivity.handler!=null){
						QiangHaoActivity.sendHandlerMessage(101);
					}
					if(MGameActivity.handler!=null){
						MGameActivity.sendHandlerMessage(12);
					}
					dialog.dismiss();
				}	
			});
			exit.setVisibility(View.GONE);
			exit.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
					dialog.dismiss();
				}	
			});
		
			dialog.show();
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Shows ts_msg: the default balance text until a refused draw stores the server's reason.
	 */
	public void lottery_nochanse(){//没有机会抽奖
		try{
			final Dialog dialog = new Dialog(con,R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_ts);
			
			TextView title_dialog=(TextView)dialog.findViewById(R.id.dialog_text);
			TextView bind = (TextView)dialog.findViewById(R.id.dia_bind);
			TextView exit = (TextView)dialog.findViewById(R.id.dia_exit);
			
			title_dialog.setText(ts_msg);
			
			bind.setText("确 定");
			bind.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View arg0) {
					TextView coin = (TextView)findViewById(R.id.cointv);
					if(coin!=null){
						coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
					}
					TextView lottery_coinnow = (TextView)findViewById(R.id.lottery_coinnow);
					lottery_coinnow.setText("当前熊猫币："+TimeData.getInstance().xmcoin);
					dialog.dismiss();
				}	
			});
			exit.setVisibility(View.GONE);
			exit.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
					dialog.dismiss();
				}	
			});
			
			dialog.show();
		}catch(Exception e){e.printStackTrace();}
		
	}
	
	/**
	 * Multiplier dialog for paid spins. Its own views and the main screen's rate line are updated
	 * together on every change.
	 */
	public void lottery_mul(){//多次抽奖
		try{
			final Dialog dialog = new Dialog(con,R.style.MyDialog);
			dialog.setContentView(R.layout.lottrey_multip);
			
			final TextView lottery_coinnow = (TextView)findViewById(R.id.lottery_coinnow);
			final TextView lottery_mulnow = (TextView)findViewById(R.id.lottery_mulnow);
			
			final TextView title_dialog=(TextView)dialog.findViewById(R.id.muldia_text);
			title_dialog.setText("您将花费"+mul*mincoin+"熊猫币进行抽奖");
			
			final TextView title_mul=(TextView)dialog.findViewById(R.id.mul_text);
			title_mul.setText(mul+"");
			
			TextView bind = (TextView)dialog.findViewById(R.id.dia_bind);
			TextView exit = (TextView)dialog.findViewById(R.id.dia_exit);
			
			ImageView jia = (ImageView)dialog.findViewById(R.id.muljia);
			ImageView jian = (ImageView)dialog.findViewById(R.id.muljian);
			
			jia.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Plus wraps 9 to 1 and minus wraps 1 to 9, so mul stays in 1..9. The cost
					// line is mul*mincoin; for example, mul 3 with mincoin 2 reads 6.
					if(mul<9){
						mul++;
					}else{
						mul = 1;
					}
					title_mul.setText(mul+"");
					title_dialog.setText("您将花费"+mul*mincoin+"熊猫币进行抽奖");
					lottery_mulnow.setText("当前倍率："+mul);
				}
				
			});
			
			jian.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(mul>1){
						mul--;
					}else{
						mul = 9;
					}
					title_mul.setText(mul+"");
					title_dialog.setText("您将花费"+mul*mincoin+"熊猫币进行抽奖");
					lottery_mulnow.setText("当前倍率："+mul);
				}
				
			});
			
			bind.setText("确 定");
			bind.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View arg0) {
					System.out.println("go");
					// The balance is checked again because the multiplier may have pushed the cost
					// above it. The cost is deducted locally right after the draw request and spin
					// start, and the other screens are told.
					if(mul*mincoin <= TimeData.getInstance().xmcoin){//抽奖
						TimeData.getInstance().androidclient.getxmcj(mul);
						Lotteryhandler.sendEmptyMessageDelayed(8, timecon[index]/2);
						islottery = true;
						
						TimeData.getInstance().xmcoin -= mul*mincoin;
						lottery_coinnow.setText("当前熊猫币："+TimeData.getInstance().xmcoin);
						lottery_mulnow.setText("当前倍率："+mul);
						if(QiangHaoActivity.handler!=null){
							QiangHaoActivity.sendHandlerMessage(101);
						}
						if(MGameActivity.handler!=null){
							MGameActivity.sendHandlerMessage(12);
						}
					}else{//余额不足
						// Goes through handler case 1 rather than calling lottery_nochanse
						// directly.
						Lotteryhandler.sendEmptyMessage(1);
					}
					dialog.dismiss();
				}	
			});
			exit.setVisibility(View.VISIBLE);
			exit.setText("取消");
			exit.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Cancelling drops the chosen multiplier back to 1.
					mul = 1;
					dialog.dismiss();
				}	
			});
			
			dialog.show();
		}catch(Exception e){e.printStackTrace();}
		
	}
}
