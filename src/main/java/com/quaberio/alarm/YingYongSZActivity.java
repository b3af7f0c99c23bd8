/*
 * Shows a settings menu and swaps sub-pages (about, news, feedback) into the same activity by
 * replacing its content view. Other menu entries switch MainActivity's tab host or start other
 * activities. A static Handler lets other code post message 1, which refreshes the bind hint, or
 * message 2, which returns to the menu. Every return to the menu goes through gotoset, which
 * re-inflates the layout and re-wires the listeners in init, because setContentView discards the
 * old views. initUnRead sets the badge count from unfinished visible downloads plus pending game
 * updates, on create, on each return to the menu and on resume.
 */
package com.quaberio.alarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.downlist.MDownGameActivity;
import com.quaberio.providers.DownloadManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BaseActivity and hands it this class's static handler through getHandler.
 */
public class YingYongSZActivity extends BaseActivity {

	/**
	 * Holds this activity as the Context used inside the anonymous listeners.
	 */
	Context con;
	/**
	 * Records the layout id most recently passed to setCurrentView.
	 */
	private int currentViewId;
	/**
	 * Static, so sendHandlerMessage reaches the handler of the instance whose onCreate ran last.
	 */
	public static Handler handler;
	/**
	 * Placeholder text for the feedback field; Enter refuses to send the field while it equals
	 * this text.
	 */
	String sm = "请留下您的QQ号,方便我们与您联系!";
	/**
	 * True while the feedback field holds the placeholder, so the first focus clears it.
	 */
	boolean isEmpty = true;
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	private static final int THUMB_SIZE = 150;
	public boolean isexit = false;
	private static Boolean hasTask = false;
	Timer tExit = new Timer();
	TimerTask task = new TimerTask() {
		public void run() {
			isexit = false;
			hasTask = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCurrentView(R.layout.gameset);
		con = this;
		initBaseView();
		// The handler is assigned before init, so a message posted as soon as the menu exists
		// reaches this instance.
		handler = createHandler();
		init();
		initUnRead();
	}

	boolean exiting = false;

	/**
	 * findViewById returns null when a sub-page without the badge is shown (onResume can call this
	 * then), and the method then does nothing.
	 */
	public void initUnRead() {
		TextView unread_tv = (TextView) findViewById(R.id.downtip_num);
		if (unread_tv != null) {
			DownloadManager mDownloadManager = TimeData.getInstance().downManager_info
					.getDownloadManager();
			DownloadManager.Query baseQuery = new DownloadManager.Query()
					.setOnlyIncludeVisibleInDownloadsUi(true);
			Cursor mSizeSortedCursor = mDownloadManager.query(baseQuery);
			int len = 0;
			// Counts each visible download whose status is neither success code; for rows that are
			// successful, running and failed, len ends at 2.
			while (mSizeSortedCursor.moveToNext()) {
				int status = mSizeSortedCursor
						.getInt(mSizeSortedCursor
								.getColumnIndexOrThrow("status"));
				if (status != DownloadManager.STATUS_SUCCESS_NONEJOY
						&& status != DownloadManager.STATUS_SUCCESSFUL) {
					len++;
				}
			}
			// The cursor is closed only after the loop has read every row.
			mSizeSortedCursor.close();
			// With len 2 and one pending update the badge shows 3; a total of 0 hides the badge.
			int unreadnum = len + TimeData.getInstance().gmupdatelist.size();
			if (unreadnum > 0) {
				unread_tv.setVisibility(View.VISIBLE);
				unread_tv.setText(String.valueOf(unreadnum));
			} else {
				unread_tv.setVisibility(View.GONE);
			}
		}
	}

	private Handler createHandler() {
		Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				// Only the main page has bindtishi; while a sub-page shows, the hint is skipped.
				case 1:
					TextView tishi = (TextView) findViewById(R.id.bindtishi);
					if (tishi != null)
					tishi.setText(TimeData.getInstance().info);
					break;

				// Rebuilds the menu page from whatever page is currently shown.
				case 2:
					gotoset();
					break;
				}
			}
		};
		return handler;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * The Message carries only the code in what; with no instance created yet, the message is
	 * dropped and a line is printed.
	 */
	public static void sendHandlerMessage(int id) {
		if (handler != null) {
			Message m = new Message();
			m.what = id;
			handler.sendMessage(m);
		} else {
			System.out.println("get sethandler false!");
		}
	}

	/**
	 * Every page swap goes through here, and views found before the swap are detached, so their
	 * listeners must be set again.
	 */
	public void setCurrentView(int id) {
		currentViewId = id;
		setContentView(id);
	}

	/**
	 * Call only while the gameset layout is shown, because each row found is dereferenced without
	 * a null check.
	 */
	public void init() {
		LinearLayout alarmset = (LinearLayout) findViewById(R.id.alarmset);
		alarmset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoAlarmSet();
			}
		});

		LinearLayout gaosupengyou = (LinearLayout) findViewById(R.id.gaosupengyou);
		gaosupengyou.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes code 5 to MainActivity's handler instead of acting here.
				MainActivity.sendHandlerMessage(5);
			}
		});

		LinearLayout xmcoin = (LinearLayout) findViewById(R.id.xmcoin);
		xmcoin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(YingYongSZActivity.this, XMCoinActivity.class);
				con.startActivity(intent);
			}
		});

		LinearLayout about = (LinearLayout) findViewById(R.id.about);

		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoAbout();
			}
		});

		LinearLayout gamezixun = (LinearLayout) findViewById(R.id.gamezixun);
		gamezixun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoGameZiXun();
			}
		});

		LinearLayout fankui = (LinearLayout) findViewById(R.id.fankui);
		fankui.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoFanKui();
			}
		});

		LinearLayout cunhao = (LinearLayout) findViewById(R.id.cunhao);
		cunhao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("http://bbs.example");
				intent.setData(content_url);
				CunHao();
			}
		});

		LinearLayout bind = (LinearLayout) findViewById(R.id.bind);
		bind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoBind();
			}
		});

		LinearLayout mgame = (LinearLayout) findViewById(R.id.mgame);
		mgame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(con, MDownGameActivity.class);
				con.startActivity(intent);
			}
		});
		// The downloaded-games row shows only when TimeData's isapp flag is set.
		if (!TimeData.getInstance().isapp)
			mgame.setVisibility(View.GONE);

		LinearLayout toucainaozhong = (LinearLayout) findViewById(R.id.toucainaozhong);
		toucainaozhong.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TouCaiNaoZhong();
			}
		});

	}

	/**
	 * Logs an analytics event, re-inflates the menu, re-wires its rows and refreshes the badge.
	 * Sub-page callers also run initBaseView afterwards, since the BaseActivity views were
	 * replaced too.
	 */
	public void gotoset() {
		MobclickAgent.onEvent(YingYongSZActivity.this, "nzshezhi", "pass", 6);
		setCurrentView(R.layout.gameset);
		init();
		initUnRead();
	}

	/**
	 * Switches MainActivity's tab; getParent is null only when this activity is not hosted as a
	 * tab child, so only a standalone instance finishes.
	 */
	public void GotoAlarmSet() {
		MainActivity.mHost.setCurrentTabByTag("SET2");
		if (getParent() == null) finish();
	}

	public void CunHao() {
		MainActivity.mHost.setCurrentTabByTag("CUNHAO");
		MobclickAgent.onEvent(YingYongSZActivity.this, "cunhao!", "pass", 2);
		if (getParent() == null) finish();
	}

	public void TouCaiNaoZhong() {
		MainActivity.mHost.setCurrentTabByTag("TWO");
		if (getParent() == null) finish();
	}

	/**
	 * Swaps in the about page in place; back on its return button rebuilds the menu via gotoset.
	 */
	public void GotoAbout() {
		setCurrentView(R.layout.about);
		ImageButton returnbtn = (ImageButton) findViewById(R.id.kf_return);
		returnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoset();
				initBaseView();
			}
		});

		TextView guanwang = (TextView) findViewById(R.id.guanwangurl);
		TextView bbsurl = (TextView) findViewById(R.id.bbsurl);

		// Opens the site link in whatever app handles ACTION_VIEW.
		guanwang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("http://m.example");
				intent.setData(content_url);
				startActivity(intent);
			}
		});
		bbsurl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("http://bbs.example");
				intent.setData(content_url);
				startActivity(intent);
			}
		});
	}

	public void GotoBind() {

		Intent intent = new Intent();
		intent.setClass(this, BindActivity.class);
		startActivity(intent);

	}

	/**
	 * Shows the news page, whose only wired control is the return button.
	 */
	public void GotoGameZiXun() {
		setCurrentView(R.layout.gamezixun);
		ImageButton returnbtn = (ImageButton) findViewById(R.id.kf_return);
		returnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoset();
				initBaseView();
			}
		});

	}

	/**
	 * Shows the feedback page, wiring the field's focus and key listeners, the return button and
	 * the submit button.
	 */
	public void GotoFanKui() {
		setCurrentView(R.layout.fankui);

		// Enter's key-down sends the text to SearchGame unless it equals sm (ignoring case), hides
		// the soft keyboard and is consumed; other key events (Enter's key-up too) pass through.
		OnKeyListener onKey = new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					EditText edit = (EditText) findViewById(R.id.liuyan);
					String temname = edit.getText().toString();
					if (temname != null) {
						if (temname.equalsIgnoreCase(sm) == false) {
							TimeData.getInstance().androidclient
									.SearchGame(temname);
						} else {
							Toast toast = Toast.makeText(con, "请输入信息!",
									Toast.LENGTH_SHORT);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(con, "请输入信息!",
								Toast.LENGTH_SHORT);
						toast.show();
					}
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 0);
					}

					return true;

				} else {
					return false;
				}
			}
		};

		EditText edit = (EditText) findViewById(R.id.liuyan);
		// On blur, non-blank text is kept trimmed and black ("  hi " becomes "hi") and isEmpty
		// turns false; blank text brings back the grey placeholder. On focus, the text turns black
		// and, if it held the placeholder, is cleared and the keyboard is shown.
		edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText clickEditText = (EditText) v;
				if (hasFocus == false) {
					String text = clickEditText.getText().toString().trim();
					if ((text.length() > 0)
							& (!text.equals("请输入您的名字"))) {
						isEmpty = false;
						clickEditText.setTextColor(Color.BLACK);
						clickEditText.setText(text);
					} else {
						clickEditText.setText(sm);
						clickEditText.setTextColor(Color.GRAY);
						isEmpty = true;
					}
				} else {
					clickEditText.setTextColor(Color.BLACK);
					if (isEmpty) {
						clickEditText.setText("");
						InputMethodManager imm = (InputMethodManager) v
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.showSoftInput(v, 0);
						}
					}

				}
			}
		});

		edit.setOnKeyListener(onKey);

		ImageButton returnbtn = (ImageButton) findViewById(R.id.kf_return);
		returnbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoset();
				initBaseView();
			}
		});

		// Hides the keyboard, sends the field text as-is to addliuYan, shows a thank-you toast and
		// rebuilds the menu.
		Button tijiao = (Button) findViewById(R.id.tijiao);
		tijiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(
							v.getApplicationWindowToken(), 0);
				}
				EditText et = (EditText) findViewById(R.id.liuyan);
				TimeData.getInstance().androidclient.addliuYan(et.getText()
						.toString());
				Toast toast = Toast.makeText(YingYongSZActivity.this,
						"留言成功!谢谢支持!", Toast.LENGTH_SHORT);
				toast.show();
				gotoset();
				initBaseView();
			}
		});
	}

	/**
	 * Back closes the activity; other keys (volume and the rest) go on to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}

		// Returns true for Back so default handling is skipped; any other key returns the
		// superclass result.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so the analytics session covers only the time this
		// screen is in front.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refreshes the badge, since downloads may have finished or begun while the screen was
		// hidden.
		initUnRead();
	}

}
