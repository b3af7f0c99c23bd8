/*
 * Shared base activity that wires the common header controls, shows an unread badge, and runs a
 * message handler that other code drives. In onCreate each instance stores a new handler in the
 * static basehandler, so messages reach the most recently created screen. Message 6 rebuilds the
 * shared update lists and then refreshes the badge. Messages 1 and 3 deal with coin rewards, and
 * message 8 deals with subscription results. List images are tracked in two lists so that older
 * bitmaps can be recycled when memory runs low.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.check.ApplicationInfo;
import com.quaberio.mina.GetAddCoin;
import com.quaberio.model.GameManagement;
import com.quaberio.model.MyApkInfo;
import com.quaberio.model.ShouCang;
import com.quaberio.providers.DownloadManager;
import com.quaberio.util.PhoneUtility;
import com.quaberio.util.Tools;

import java.util.ArrayList;

public class BaseActivity extends Activity {
	/**
	 * Static and overwritten by every onCreate, so it always points at the handler of the last
	 * BaseActivity created, not necessarily the visible one.
	 */
	public static Handler basehandler;
	public Context context;
	/**
	 * Views and bitmaps are appended in the same order by setImage, and recycleMemory trims both
	 * from the front.
	 */
	private ArrayList<ImageView> viewList = new ArrayList<ImageView>();
	private ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();

	static {
		// Runs once, when the class is first initialised, so the native addCoin method is bound
		// before any instance can call it.
		System.loadLibrary("hello-jni");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// createHandler is private, so each subclass that wants its own handler must build it
		// separately; BindActivity does this.
		basehandler = createHandler();
	}

	/**
	 * 初始化公共样式头部控件
	 */
	public void initBaseView() {
		// 如果首页有币显示，则绑定事件
		ImageView coinimg = (ImageView) findViewById(R.id.coinimg);
		TextView coin = (TextView) findViewById(R.id.cointv);
		// Every header control is optional, and each is looked up by id and wired only if the
		// current layout contains it.
		if (coinimg != null) {
			coinimg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(BaseActivity.this, XMCoinActivity.class);
					context.startActivity(intent);
				}
			});
		}
		if (coin != null) {
			System.out.println("coin:" + TimeData.getInstance().xmcoin);
			coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
			// 币
			coin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(BaseActivity.this, XMCoinActivity.class);
					context.startActivity(intent);
				}
			});
		}
		// 返回
		ImageButton returnbtn = (ImageButton) findViewById(R.id.kf_return);
		if (returnbtn != null) {
			returnbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// 搜索
		ImageButton kfsearch = (ImageButton) findViewById(R.id.kf_search);
		if (kfsearch != null) {
			kfsearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(BaseActivity.this, SearchActivity.class);
					context.startActivity(intent);
				}
			});
		}
		// 设置
		ImageButton appset = (ImageButton) findViewById(R.id.kf_appset);
		if (appset != null) {
			appset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(BaseActivity.this, YingYongSZActivity.class);
					context.startActivity(intent);
				}
			});
			// The badge is refreshed here only when the settings button exists, because the badge
			// belongs to that header variant.
			updataUnRead();
		} else {
			System.out.println("app_set NUll!");
		}
	}

	/**
	 * 更新未读数据
	 */
	public void updataUnRead() {
		TextView unread_tv = (TextView) findViewById(R.id.mtip_num);
		if (unread_tv != null) {
			int len = 0;
			DownloadManager mDownloadManager = TimeData.getInstance().downManager_info
					.getDownloadManager();
			DownloadManager.Query baseQuery = new DownloadManager.Query()
					.setOnlyIncludeVisibleInDownloadsUi(true); // 用来查询下载的记录
			Cursor mSizeSortedCursor = mDownloadManager.query(baseQuery);
			// Counts every visible download row whose status is neither of the two success codes,
			// so pending, running and failed downloads all count.
			while (mSizeSortedCursor.moveToNext()) {
				int status = mSizeSortedCursor.getInt(mSizeSortedCursor
						.getColumnIndexOrThrow("status"));
				if (status != DownloadManager.STATUS_SUCCESS_NONEJOY && status != DownloadManager.STATUS_SUCCESSFUL) {
					len++;
				}
			}
			mSizeSortedCursor.close();

			System.out.println("len:" + len);
			// Example: 2 unfinished downloads plus 3 pending app updates gives a badge of 5; a
			// total of 0 hides the badge.
			int unreadnum =len+ TimeData.getInstance().gmupdatelist.size();
			if (unreadnum > 0) {
				unread_tv.setVisibility(View.VISIBLE);
				unread_tv.setText(String.valueOf(unreadnum));
			} else {
				unread_tv.setVisibility(View.GONE);
			}
		} else {
			System.out.println("upread null!");
		}
	}

	/**
	 * 回调函数处理消息
	 */
	private Handler createHandler() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// A non-zero arg1 is the coin amount and opens the reward dialog; a zero arg1
				// means msg.obj carries the text to toast.
				case 1:
					// AddCoin 赠送熊猫币
					int addcoin = msg.arg1;
					if (addcoin != 0) {
						showBind(addcoin);
					} else {
						Toast.makeText(context, (String) msg.obj,
								Toast.LENGTH_SHORT).show();
					}
					System.out.println("addcoin info:" + msg.obj);
					break;
				case 3:
					addCoinNew(msg.arg1, (String) msg.obj);
					break;
				// Both update lists are emptied first, so repeating this message rebuilds them
				// rather than appending duplicates.
				case 6:
					// 清空原集合，重新添加更新application集合
					TimeData.getInstance().gmupdatelist
							.removeAll(TimeData.getInstance().gmupdatelist);
					TimeData.getInstance().needUpdateapps.clear();
					System.out.println("apklsit:"
							+ TimeData.getInstance().apklist.size());
					// Each server entry is matched to an installed app by a case-insensitive name
					// comparison, and the inner break stops at the first match.
					for (MyApkInfo gm : TimeData.getInstance().apklist) {
						for (ApplicationInfo app : TimeData.getInstance().hasapplist) {
							if (app.appName
									.equalsIgnoreCase(gm.getGame_name())) {
								System.out.println("gm:" + gm.getGame_name()
										+ "version:" + gm.getVersion_code()
										+ "appversion:" + app.versionCode);
								// Example: server version code 5 against installed code 3 adds the
								// app to both lists; equal or lower codes add nothing.
								if (gm.getVersion_code() > app.versionCode) {
									GameManagement gmm = new GameManagement();
									gmm.setPackagename(app.packageName);
									gmm.setOldversionname(app.versionName);
									gmm.setVersion(gm.getVersion_name());
									gmm.setTitle(gm.getGame_name());
									gmm.setVersioncode(String.valueOf(app.versionCode));
									gmm.setUrl(gm.getApk_name());
									BitmapDrawable bda = (BitmapDrawable) app.appIcon;
									gmm.setGameicon(bda.getBitmap());
									TimeData.getInstance().gmupdatelist
											.add(gmm);
									// the same app for the update list of ShowListActivity
									app.apkName = gm.getApk_name();
									app.newVersionName = gm.getVersion_name();
									TimeData.getInstance().needUpdateapps.add(app);
								}
								System.out
										.println("updata size:"
												+ TimeData.getInstance().gmupdatelist
														.size());
								break;
							}
						}
					}
					updataUnRead();
					break;
				// Frees the oldest tracked bitmaps, then retries loading the image last passed to
				// setListImage.
				case 7:
					recycleMemory();
					setImage(temimg,tempath);
					break;
				case 8:
					String info = (String) msg.obj;
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
					// 如果订阅或取消订阅成功，则查询订阅信息
					if(info.startsWith("订阅成功！")||info.startsWith("取消订阅")){
						// Runs only when the toast text starts with one of the two subscription
						// prefixes; the list is cleared before getSCList refills it.
						TimeData.getInstance().dylist.removeAll(TimeData.getInstance().dylist);
						TimeData.getInstance().androidclient.getSCList();
					}
					break;
				}
			}
		};
		return handler;
	}

	public Handler getHandler() {
		return basehandler;
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		updataUnRead();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes this activity and is reported as handled; any other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	// 获取熊猫币信息，提示信息
	public void showBind(int coin) {
		try {
			// The dialog is built on the parent activity; if building or showing it throws, the
			// same reward text appears as a toast instead.
			final Dialog dialog = new Dialog(getParent(), R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_ts);
			TextView title_dialog = (TextView) dialog
					.findViewById(R.id.dialog_text);
			TextView bind = (TextView) dialog.findViewById(R.id.dia_bind);
			TextView exit = (TextView) dialog.findViewById(R.id.dia_exit);
			title_dialog.setText("恭喜你获得" + coin + "熊猫币！");
			bind.setText("确 定");
			bind.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					TextView coin = (TextView) findViewById(R.id.cointv);
					if (coin != null) {
						coin.setText(String.valueOf(TimeData.getInstance().xmcoin));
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
			Toast.makeText(context, "恭喜你获得" + coin + "熊猫币！", Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
	}

	// 下载
	public void startDownLoad(GameManagement gm) {
		// A URL that does not start with "http" is treated as relative: "a/b.apk" becomes
		// downserver followed by "a/b.apk", and the object is updated in place.
		if (!gm.getUrl().startsWith("http")) {
			StringBuffer stringb = new StringBuffer();
			stringb.append(TimeData.getInstance().downserver);
			stringb.append(gm.getUrl());
			gm.setUrl(stringb.toString());
		}
		System.out.println("down url:" + gm.getUrl());
		TimeData.getInstance().downManager_info.download(gm);
		// The animation plays after the download is queued, and its end handler refreshes the
		// badge so the new entry is counted.
		startDownAnim();
		Tools.MyDownEvent(context, gm.getTitle(), "下载管理");
		if (gm != null && Tools.isNetWork(context)) {
			// 保存下载记录到服务器
			TimeData.getInstance().androidclient.AddDownLog(gm.getTitle(),
					gm.getUrl(), 0, gm.getPageindex());
		}
	}

	// 开始游戏下载动画
	public void startDownAnim() {
		final ImageView imageView = (ImageView) findViewById(R.id.down_anim_img);
		imageView.setVisibility(View.VISIBLE);
		// Two chained animations play: down_anim first, then down_anim_up from its end callback,
		// and only then is the image hidden again.
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.down_anim);
		imageView.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				Animation anim2 = AnimationUtils.loadAnimation(context,
						R.anim.down_anim_up);
				imageView.startAnimation(anim2);
				anim2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						imageView.setVisibility(View.GONE);
						updataUnRead();
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 新的添加币接口
	public void addCoinNew(final int addtype, final String type) {
		// Calls the native addCoin on a background thread and passes its string result to
		// GetAddCoin.handle with code 0; the device id gets a "new" prefix.
		new Thread() {
			public void run() {
				String str = addCoin(context,
						"new"
								+ TimeData.getInstance().uuidutil
										.getDeviceUuid().toString(),
						PhoneUtility.getIMEI(context), String.valueOf(addtype),
						type);
				GetAddCoin coin = new GetAddCoin();
				coin.handle(0, str);
			}
		}.start();
	}

	public native String addCoin(Context cont, String deviceUUID, String imei,
			String addtype, String type);
	// 设置图片背景，避免占用内存过多造成oom
		ImageView temimg;
		String tempath;
		public void setListImage(ImageView img,String path){
			// The view and path are kept so that handler message 7 can retry this same image
			// later.
			temimg = img;
			tempath = path;
			try{
				setImage(img,path);
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.out.println("memory out!");
				// After an OutOfMemoryError the old bitmaps are freed and the load is tried once
				// more; a second error is not caught.
				recycleMemory();
				setImage(img,path);
					
			}
		}
		/**
		 * Clears views from the front of the lists to a placeholder background (where their pictures
		 * are shown) and recycles bitmaps there, leaving the newest ten entries in place.
		 */
		private void recycleMemory() {
			int showCount = 10;
			// Removing at i and then decrementing keeps i at 0, so the front entries go until 10
			// remain; with 13 views, 3 are reset and removed.
			for (int i = 0; i < viewList.size() - showCount; i++) {
				viewList.get(i).setBackgroundResource(
						R.drawable.umeng_socialize_share_pic);
				viewList.remove(i--);
			}

			// Bitmaps are trimmed the same way, and recycle is called only on bitmaps that are
			// non-null and not yet recycled.
			for (int i = 0; i < bitmapList.size() - showCount; i++) {
				Bitmap bitmap = bitmapList.get(i);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					System.out.println("recycle ");
				}
				bitmapList.remove(i--);
			}
		}

		private void setImage(final ImageView iv, String path) {
			String imagename = Tools.getImageName(path);
			// A bitmap already saved under the path's image name is used directly; otherwise the
			// image is fetched asynchronously.
			Bitmap tembitmap = Tools.ReadBitmap(imagename);
			if (tembitmap != null) {
				iv.setBackgroundDrawable(new BitmapDrawable(tembitmap));
				viewList.add(iv);
				bitmapList.add(tembitmap);
			} else {
				getBitmapList(path, iv);
			}
		}
		public void getBitmapList(String picurl,ImageView imageView) {
			// Relative picture paths get the server prefix, in the same way startDownLoad prefixes
			// download URLs.
			if (!picurl.startsWith("http")) {
				StringBuffer stringb = new StringBuffer();
				stringb.append(TimeData.getInstance().server);
				stringb.append(picurl);
				picurl = stringb.toString();
			}
			imageView.setTag(picurl);
			// The loader is given basehandler and the same two tracking lists that recycleMemory
			// trims.
			new AsynListImageLoader(basehandler,viewList,bitmapList).loadBitmap(imageView,
					R.drawable.umeng_socialize_share_pic);
		}
		
		// 获取订阅信息，提示信息
		public void showDingYue(String str, final int type, final long id) {
			try {
				final Dialog dialog = new Dialog(getParent(), R.style.MyDialog);
				dialog.setContentView(R.layout.dialog_ts);
				TextView title_dialog = (TextView) dialog
						.findViewById(R.id.dialog_text);
				TextView bind = (TextView) dialog.findViewById(R.id.dia_bind);
				TextView exit = (TextView) dialog.findViewById(R.id.dia_exit);
				title_dialog.setText(str);
				bind.setText("确 定");
				bind.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {

						// Type 0 adds a favourite using id narrowed to int, type 1 removes it by
						// id, and any other type only closes the dialog.
						if (type == 0) {
							ShouCang sc = new ShouCang();
							sc.setQhid((int)id);
							TimeData.getInstance().androidclient.addShouCang(sc);
						} else if (type == 1) {
							TimeData.getInstance().androidclient.RemoveShouCang(id);
						}
						dialog.dismiss();
					}
				});
				exit.setVisibility(View.VISIBLE);
				exit.setText("取消");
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
}
