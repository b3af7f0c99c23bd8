/*
 * Account-binding screen: it checks the name and password fields, then asks the shared client to
 * bind, with mode 0, while a progress dialog shows. The result comes back as message 3 on this
 * class's static handler, which closes the progress dialog and shows a result dialog. Confirming a
 * result whose type is 2 repeats the bind in mode 2 with the stored credentials. Messages 1 and 2
 * refresh the coin count and the day limit shown in the layout.
 */
package com.quaberio.alarm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.util.Tools;
import com.quaberio.view.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

public class BindActivity extends BaseActivity {

	/**
	 * Static, like handler, so both refer to the most recently created instance.
	 */
	public static Context con;
	private int currentViewId;
	CustomProgressDialog xmwdialog;
	private String namestr, pwdstr;
	/**
	 * A separate handler from BaseActivity.basehandler; sendhandlerMessage and getHandler route
	 * through this one.
	 */
	public static Handler handler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initBaseView and the findViewById calls below, or they
		// would find nothing.
		setCurrentView(R.layout.bind);
		con = this;
		initBaseView();
		handler = createHandler();
		ImageButton returnbtn = (ImageButton) findViewById(R.id.kf_return);
		returnbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final EditText name = (EditText) findViewById(R.id.name);
		final EditText password = (EditText) findViewById(R.id.password);
		Button bind = (Button) findViewById(R.id.bind_btn);
		bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is checked before the password, so only one warning appears at a time,
				// and the fields are read only after both checks pass.
				if ("".equalsIgnoreCase(name.getText().toString())) {
					Toast toast = Toast.makeText(con, "用户名不能为空!",
							Toast.LENGTH_SHORT);
					toast.show();
				} else if ("".equalsIgnoreCase(password.getText().toString())) {
					Toast toast = Toast
							.makeText(con, "密码不能为空!", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					namestr = name.getText().toString();
					pwdstr = password.getText().toString();

					if (Tools.isNetWork(con)) {
						xmwdialog = CustomProgressDialog.createDialog(con);
						xmwdialog.setMessage("数据加载中...");
						xmwdialog.show();
						// The credentials are kept in fields so that a type 2 result can resend
						// them without reading the inputs again.
						TimeData.getInstance().androidclient
								.BindImei(namestr, pwdstr, 0);
					} else {
						Toast toast = Toast.makeText(con, "请连接网络!",
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});

	}

	// 回调函数处理消息
	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:// 获取熊猫币
					TextView coin = (TextView) findViewById(R.id.cointv);
					if (coin != null) {
						coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
					}
					break;
				case 2:
					// 获取限定时间
					TextView needday = (TextView) findViewById(R.id.needday);
					if (needday != null) {
						needday.setText(TimeData.getInstance().needday);
					}
					break;
				case 3:
					// The progress dialog is dismissed and cleared before the result dialog opens,
					// so a later bind can create a new one.
					if (xmwdialog != null) {
						xmwdialog.dismiss();
						xmwdialog = null;
					}
					showBindJG((String) msg.obj, msg.arg1);
					break;
				}

			}
		};
		return handler;
	};

	@Override
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Sends a bare message id with no arguments; with no handler created yet, it only prints a
	 * line.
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

	public void setCurrentView(int id) {
		currentViewId = id;
		setContentView(id);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// 绑定结果，提示信息
	public void showBindJG(String info, final int type) {
		try {
			final Dialog dialog = new Dialog(this, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_ts);
			TextView title_dialog = (TextView) dialog
					.findViewById(R.id.dialog_text);
			TextView bind = (TextView) dialog.findViewById(R.id.dia_bind);
			TextView exit = (TextView) dialog.findViewById(R.id.dia_exit);
			title_dialog.setText(info);
			bind.setText("确 定");
			bind.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Type 2 re-shows the progress dialog and calls BindImei again in mode 2;
					// other types just refresh the coin text.
					if (type == 2) {
						xmwdialog = CustomProgressDialog
								.createDialog(BindActivity.con);
						xmwdialog.setMessage("数据加载中...");
						xmwdialog.show();
						TimeData.getInstance().androidclient
								.BindImei(namestr, pwdstr, 2);
					} else {
						TextView coin = (TextView) findViewById(R.id.cointv);
						if (coin != null) {
							coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
						}
					}
					dialog.dismiss();
				}
			});
			exit.setVisibility(View.GONE);
			exit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A clickable text span whose stored value chooses an action in MainActivity when it is
	 * tapped.
	 */
	private class MyURLSpan extends ClickableSpan {

		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			System.out.println("murl:" + mUrl);

			// "1" switches to the MGAME tab and sets activityTag to 3; "2" sends message 5 to
			// MainActivity; any other value does nothing.
			if ("1".equalsIgnoreCase(mUrl)) {
				MainActivity.tabtn.setChecked(true);
				MainActivity.mHost.setCurrentTabByTag("MGAME");
				TimeData.getInstance().activityTag = 3;
			} else if ("2".equalsIgnoreCase(mUrl)) {
				MainActivity.sendHandlerMessage(5);
			}

		}
	}

}
