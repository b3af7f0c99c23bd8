/*
 * Settings screen for launch alarms. The sy and zd checkboxes set the device's ringer and vibrate
 * modes, and the kftime list chooses how many minutes before a launch each alarm fires. init
 * registers this activity as listener, then initSummary applies the stored kftime choice, which
 * can reschedule alarms when the screen opens. A kftime change goes through setSummary to
 * updataAllNotice, which reloads follows and re-registers each future alarm. TimeData's befortime
 * keeps the lead time in effect, so an unchanged value does no work.
 */
package com.quaberio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.quaberio.model.GameDes;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;

public class NZSheZhiActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Fetched from the system on first use in addKfNotice.
	 */
	AlarmManager alarm = null;
	private CheckBoxPreference sy;
	private CheckBoxPreference zd;
	private ListPreference kftime;
	AudioManager audioManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Preferences must be loaded before init calls findPreference. The alarmset layout must
		 // hold PreferenceActivity's list view with id android.R.id.list, plus the kf_return
		 // button that init looks up.
		 addPreferencesFromResource(R.xml.setting_preference);
		 setContentView(R.layout.alarmset);
		init();
	}

	

	public void init() {
		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		this.sy = (CheckBoxPreference) findPreference("sy");
		this.zd = (CheckBoxPreference) findPreference("zd");
		this.kftime = (ListPreference) findPreference("kftime");
		this.sy.setOnPreferenceChangeListener(this);
		this.sy.setOnPreferenceClickListener(this);
		this.zd.setOnPreferenceChangeListener(this);
		this.zd.setOnPreferenceClickListener(this);
		this.kftime.setOnPreferenceChangeListener(this);
		ImageButton returnbtn=(ImageButton)findViewById(R.id.kf_return);
		returnbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MainActivity.mHost.setCurrentTabByTag("SZ");
			}
			
		});
		this.initSummary();

	}
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back returns to the "SZ" tab and is reported as handled; other keys, such as volume, go
		// on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainActivity.mHost.setCurrentTabByTag("SZ");
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	/**
	 * The value must be non-null. setSummary runs first, so it compares the value with the old
	 * befortime. The index then maps 0,1,2,3 to 30,15,5,0 minutes.
	 */
	private void initSummary() {
		
		
		this.setSummary(this.kftime.getValue());
		// findIndexOfValue gives -1 for a value not among the entries, which leaves befortime
		// unchanged.
		switch (this.kftime.findIndexOfValue(this.kftime.getValue())) {
		case 0: {
			TimeData.getInstance().befortime=30;
		}
			break;

		case 1: {
			TimeData.getInstance().befortime=15;
		}
			break;

		case 2: {
			TimeData.getInstance().befortime=5;
		}
			break;
		case 3: {
			TimeData.getInstance().befortime=0;
		}
			break;
		}
	}
	/**
	 * Only "0" to "3" are handled; any other value changes neither the label nor the alarms. For
	 * example, "1" labels the entry "提前15分钟" (15 minutes early) and reschedules with 15; "3" means
	 * no lead time.
	 */
	private void setSummary(String value) {
		if (value.equals("0")) {
			this.kftime.setSummary("提前30分钟");
			this.updataAllNotice(30);
		} 
		else if (value.equals("1")) {
			this.kftime.setSummary("提前15分钟");
			this.updataAllNotice(15);
		} 
		else if (value.equals("2")) {
			this.kftime.setSummary("提前5分钟");
			this.updataAllNotice(5);
		} 
		else if (value.equals("3")) {
			this.kftime.setSummary("不提前");
			this.updataAllNotice(0);
		} 
	}
	/**
	 * Sound on gives RINGER_MODE_NORMAL; sound off gives VIBRATE when zd is checked, otherwise
	 * SILENT. Vibrate for both ringer and notifications follows zd.
	 */
	private void operatePreference(Preference preference) {
		if (this.sy.isChecked()) {
			if(zd.isChecked()){
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
			}
			else{
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
			}
		} else {
			if(zd.isChecked()){
				audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
			}
			else{
				audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
			}
		}
		
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		this.operatePreference(preference);
		// Returning false lets the framework go on with its own handling of the click.
		return false;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Runs for every preference click, including kftime, and reapplies the ringer settings
		// from both checkboxes.
		this.operatePreference(preference);
		if (preference == this.kftime) {
			System.out.println("id:"+preference.getOrder());
			return true;
		} else
			return false;
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == this.kftime) {
			String value = newValue.toString();
			setSummary(value);
		}else if (preference.getKey().equals("kftime")) {
		}
		
		// Returning true lets the new value be stored; setSummary has already rescheduled the
		// alarms by then.
		return true;
	}
	/**
	 * Returns early if the lead time is unchanged. Otherwise it reschedules every favourite whose
	 * launch is still ahead to aftertime minutes before launch, then stores the new befortime.
	 * Example: going from 15 to 30 gives target = kftime*1000 - 30*60*1000, i.e. 1,800,000 ms before
	 * launch.
	 */
	public void updataAllNotice(int aftertime)
	{
		if(aftertime==TimeData.getInstance().befortime){
			return ;
		}
        // Uses YouXikfActivity's static helper, creating it if needed; establishDb runs on every
        // call.
        if (YouXikfActivity.mylovedb == null) {
        	YouXikfActivity.mylovedb = new DBHelper(this);
        }
        
        YouXikfActivity.mylovedb.establishDb();
        TimeData.getInstance().mylovelist=YouXikfActivity.mylovedb.findMyloveAll();
        System.out.println("updata time"+aftertime);
        Date date=new Date();
        long curtime=date.getTime();
        for(GameDes gd:TimeData.getInstance().mylovelist){
        	// Only future launches are rescheduled. A launch inside the new lead window gets a
        	// target before now, and AlarmManager fires such an alarm right away.
        	if(curtime<gd.getKftime()*1000){
        		addKfNotice(gd.getGamename()+gd.getFuname(), gd.getId(), (gd.getKftime()*1000)-(aftertime*60*1000));
        	}
        }
        TimeData.getInstance().befortime=aftertime;
	}
	
	/**
	 * Sets an RTC_WAKEUP broadcast to AlarmReceiver at target milliseconds since the epoch.
	 * Setting an alarm with a PendingIntent equal to one already scheduled replaces it, so
	 * rescheduling moves a follow's alarm rather than adding another. The shared request code
	 * (int)id also lets MyLoveList.delKfNotice cancel it.
	 */
	public void addKfNotice(String title,long id,long target)
	{
	    Intent intent = new Intent(NZSheZhiActivity.this, AlarmReceiver.class);
	    Bundle bundle=new Bundle();
	    bundle.putString("title", title);
	    bundle.putInt("flag", AlarmReceiver.TimerID);
	    bundle.putLong("id", id);
	    bundle.putInt("type", 0);
	    intent.putExtras(bundle);
	    PendingIntent sender = PendingIntent.getBroadcast(NZSheZhiActivity.this, (int)id, intent, 0);
	    
	    if(alarm==null){
	    	alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
	    }
	    alarm.set(AlarmManager.RTC_WAKEUP, target, sender);
	    
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng analytics tracks the session through this onPause and the matching onResume call.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	

}
