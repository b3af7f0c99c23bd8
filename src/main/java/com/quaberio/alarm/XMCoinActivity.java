/*
 * Shows the user's coin balance, the days still needed and a binding hint, and offers a bind
 * button, in-app links in two text views and a button that copies a device id. onCreate sets the
 * static context and handler, asks the client for the coins and last sign-in time when a network
 * is available, then wires the views in init. Messages 1, 2 and 3, posted through
 * sendhandlerMessage, redraw one text each from values held in TimeData.
 */
package com.quaberio.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.util.Tools;
import com.umeng.analytics.MobclickAgent;

public class XMCoinActivity extends BaseActivity {
	/**
	 * Context for this screen's toasts; each onCreate replaces it.
	 */
	public static Context con;
	private  int currentViewId;
    /**
     * Static, so sendhandlerMessage reaches the most recent instance; it is replaced in onCreate
     * and not cleared in this class.
     */
    public static Handler handler;

	protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
		 setCurrentView(R.layout.xiongmaocoin);
		 con=this;
		 initBaseView();
			// The handler exists before the requests are made, so replies posted through
			// sendhandlerMessage are not dropped.
			handler=createHandler();

	      if(Tools.isNetWork(this)){
	    	  // The flag is set before getxmcoin is called.
	    	  TimeData.getInstance().isxmget=true;
	    	  TimeData.getInstance().androidclient.getxmcoin();
	      TimeData.getInstance().androidclient.getLastTime("denglu");
	      }else{
	    	  Toast toast=Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
 	          toast.show();
	      }
		 // init runs with or without a network and first shows the values already stored in
		 // TimeData.
		 init();
	}
	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Each case finds its view again and checks it for null, then shows the value from
				// TimeData.
				case 1:
					TextView coin=(TextView) findViewById(R.id.cointv);
					if(coin!=null)
					coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
					break;
				case 2:
					TextView needday=(TextView) findViewById(R.id.needday);
					if(needday!=null)
					needday.setText(TimeData.getInstance().needday);
					break;
				case 3:
					TextView tishi = (TextView) findViewById(R.id.bindtishi);
					if (tishi != null)
						tishi.setText(TimeData.getInstance().info);
					break;
				}
			}
		};
		return handler;
	}
	/**
	 * Lets BaseActivity reach the same static handler.
	 */
	@Override
	public Handler getHandler() {
		return handler;
	}
	/**
	 * When no handler is set, the message is dropped and only logged.
	 */
	public static void sendhandlerMessage(int messageid) {
		if (handler != null) {
			Message message = new Message();
			message.what = messageid;
			handler.sendMessage(message);
		} else {
			System.out.println("XM sendhandlerMessage false!");
		}
	}
	public void setCurrentView(int id){
		currentViewId = id;
		setContentView(id);
	}
	public  void init(){
		TextView bindtv=(TextView) findViewById(R.id.yjbind);
		bindtv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GotoBind();
			}
		});
		 TextView xztv=(TextView) findViewById(R.id.xztv);
		 xztv.setMovementMethod(LinkMovementMethod.getInstance());
         CharSequence text = xztv.getText();
         // The copy keeps the text but loses its spans; each URLSpan is then set back as a
         // MyURLSpan over the same range, so a tap runs app code instead of opening the URL.
         if (text instanceof Spannable) {
          int end = text.length();
          Spannable sp = (Spannable) xztv.getText();
          URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
          SpannableStringBuilder style = new SpannableStringBuilder(text);
          style.clearSpans();//should clear old spans

          for (URLSpan url : urls) {
           MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
           style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
             Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          xztv.setText(style);
         }
         // Hidden when TimeData.isapp is false; the links are still set up first.
         if(!TimeData.getInstance().isapp){
        xztv.setVisibility(View.GONE);	 
         }
         
         
         TextView gstv=(TextView) findViewById(R.id.gstv);
         gstv.setMovementMethod(LinkMovementMethod.getInstance());
         CharSequence text2 = gstv.getText();
         // gstv gets the same span swap as xztv, but it is never hidden.
         if (text2 instanceof Spannable) {
          int end = text2.length();
          Spannable sp = (Spannable) gstv.getText();
          URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
          SpannableStringBuilder style = new SpannableStringBuilder(text2);
          style.clearSpans();//should clear old spans

          for (URLSpan url : urls) {
           MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
           style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
             Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          gstv.setText(style);
         }
		TextView coin=(TextView) findViewById(R.id.cointv);
		coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
      ImageButton returnbtn=(ImageButton) findViewById(R.id.kf_return);
      returnbtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
    });
      TextView needday=(TextView) findViewById(R.id.needday);
      needday.setText(TimeData.getInstance().needday);	
      
      ImageView getimei=(ImageView) findViewById(R.id.coinbtn);
      getimei.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 ClipboardManager clip = (ClipboardManager)XMCoinActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
			 // The copied text is "new" followed by the device UUID.
			 clip.setText("new"+TimeData.getInstance().uuidutil.getDeviceUuid());
			 Toast toast=Toast.makeText(con, "已复制到剪贴板!", Toast.LENGTH_SHORT);
	    	 toast.show(); 
		}
	});
	}
	 /**
	  * Handles the in-text links: "1" switches to the MGAME tab and sets activityTag to 3, and "2"
	  * does the same and also closes this screen. Any other URL is only logged.
	  */
	 private class MyURLSpan extends ClickableSpan {

		  private String mUrl;

		  MyURLSpan(String url) {
		   mUrl = url;
		  }

		  @Override
		  public void onClick(View widget) {
		   System.out.println("murl:"+mUrl);
		   if("1".equalsIgnoreCase(mUrl)){
			   MainActivity.tabtn.setChecked(true);
				MainActivity.mHost.setCurrentTabByTag("MGAME");
				TimeData.getInstance().activityTag=3;
		   }else if("2".equalsIgnoreCase(mUrl)){
			    MainActivity.tabtn.setChecked(true);
				MainActivity.mHost.setCurrentTabByTag("MGAME");
				TimeData.getInstance().activityTag=3;
			    finish();
		   }
		  }
		 }
	    /**
	     * 用于用户分析  
	     */
	    @Override
	  protected void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }
	    @Override
	    protected void onResume() {
	        super.onResume();   
	        // initBaseView runs again each time the screen resumes.
	        initBaseView();
	        MobclickAgent.onResume(this);
	    }
	    /**
	     * Back finishes the screen and returns true, so the default back handling does not run as
	     * well.
	     */
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_BACK){
				finish();
			}
			// Back closes the screen; other keys (volume and the rest) go on to the default
			// handling.
			return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		}
	    /**
	     * Opens BindActivity on top of this screen, which stays on the back stack.
	     */
	    public void GotoBind(){
	       	Intent intent=new Intent();
			intent.setClass(this, BindActivity.class);
			startActivity(intent);
	    }
}
