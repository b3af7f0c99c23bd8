/*
 * Activity shell whose static handler, created by init, lets other code close it by posting
 * message 2 through sendHandlerMessage. Its back key needs a second press within 1500 ms to end
 * the process while the gameqh layout is current. It also reports pause and resume to
 * MobclickAgent.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class GuildActivity  extends Activity implements RadioGroup.OnCheckedChangeListener,XListView.IXListViewListener{

    /**
     * Static and null until init runs; until then sendHandlerMessage drops every message and only
     * prints a line.
     */
    public static Handler handler;
    Timer tExit; 
    TimerTask task;
    public Context con;
    
    private int currentViewId;
	public boolean isexit=false;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        con=this;
    }   
    protected void onPause() {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    protected void onResume() {     	
    	super.onResume();
    	MobclickAgent.onResume(this);
    }

  /**
   * onCreate does not call this, so message 2 cannot finish the activity until some caller runs
   * init.
   */
  public void init(){	
	  	handler=createHandler();
	} 
    
    /** 创建初始化主handler
     * 
     */
    private Handler createHandler() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage( msg );
				switch( msg.what ) {
				case 2: 
					finish();
					break;
				}
			}
		};
		return handler;
	}

    public Handler getHandler() {
    	return handler;
    }

    public static void sendHandlerMessage(int msg){
    	if(handler!=null){
			Message m = new Message();
			m.what=msg;
			handler.sendMessage(m);
		}else System.out.println("get kaifulist false!");
    }
    
    public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Applies only while currentViewId equals the gameqh layout: the first back press shows a
    	// toast and starts a 1500 ms timer that clears isexit, and a second press before then
    	// calls System.exit(0).
    	if (keyCode == KeyEvent.KEYCODE_BACK && currentViewId==R.layout.gameqh) {
    		if(isexit==false) {
    			isexit=true;
    			Toast toast = Toast.makeText(this, "再按一次退出!", Toast.LENGTH_SHORT);
    		    toast.show();
    	        tExit = null;
    	        tExit = new Timer();
    	        task = null;
    	        task = new TimerTask() {
    				@Override
    				public void run() {
    					// This runs on the Timer thread and reopens the window 1500 ms after the
    					// first press, then ends its thread.
    					tExit.cancel();
    					isexit=false;
    				}
    			};
    	        tExit.schedule(task, 1500);
    		} else  {
    	        isexit=false;
    	        System.exit(0);
    		}
    	}
    	// Back never reaches the default handling; other keys (volume and the rest) do.
    	return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	@Override
	public void onRefresh() {
		
	}
	@Override
	public void onLoadMore() {
		
	}

}
