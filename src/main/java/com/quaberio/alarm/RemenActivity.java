/*
 * Shows a paged list of ReMenWangYou items kept in the TimeData singleton and a detail screen for
 * one item. It also hosts a ProgressWebView that loads a start URL and exposes a small script
 * bridge. Both screens live in this one activity: setContentView swaps between the remenlist and
 * remeninfo layouts, and viewid records which one is showing. Network calls go through TimeData's
 * androidclient, and their results come back as numbered messages on the static handler.
 * TimeData.islogin serves as a request-in-flight flag: it is set when a fetch starts and cleared
 * when a result message arrives. onCreate must find the loading view before initWebView runs and
 * must assign handler before the first fetch.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.model.ReMenWangYou;
import com.quaberio.util.Tools;
import com.quaberio.view.ProgressWebView;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the list's listener. Only onLoadMore does work; the radio, scroll and
 * refresh callbacks are empty.
 */
public class RemenActivity  extends BaseActivity implements RadioGroup.OnCheckedChangeListener,AbsListView.OnScrollListener,XListView.IXListViewListener
{
	/**
	 * Holds the page's pending file-chooser callback from openFileChooser until onActivityResult.
	 * It is cleared after one result so the callback is answered only once.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private LinearLayout loading;
	/**
	 * Static so sendMessage can post without a reference to the activity. It stays null until
	 * onCreate assigns it, and until then sendMessage drops messages.
	 */
	public static Handler handler;
	public GonglueAdapter gonglueAdapter;
	public XListView listView3;
	private Context context;
	/**
	 * Layout id of the view currently shown
	 */
	public int viewid=0;
	/**
	 * The xmw web view of the current layout. initWebView looks it up again after each layout
	 * swap, and it is null when the layout lacks that view.
	 */
	public ProgressWebView wv2;
	/**
	 * Last page type reported by the script bridge through android_ret.
	 */
	public int pagetype=0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remenlist);
		viewid=R.layout.remenlist;
		// loading must be found here because initWebView shows it without a null check.
		loading=(LinearLayout)findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);

		context=this;
		initBaseView();
		// webViewUrl must be set before initWebView, which loads it.
		webViewUrl=TimeData.getInstance().starturl;
		initWebView();

		handler = new Handler()
		{
			@Override
			public void dispatchMessage(Message msg)
			{
				super.dispatchMessage(msg);
			}

			@Override
			public void handleMessage(Message msg)
			{
				// Message codes: 3 builds the list from remens, 4 redraws it after more items
				// arrive, 5 opens the item whose index is in the Bundle under "id", 6 renders the
				// fetched detail HTML, 7 fetches the current detail again, 27 acts as back, 28
				// hides the spinner, 29 loads the URL in obj. The data cases clear islogin so the
				// next request can start.
				switch (msg.what)
				{
					case 3:
						gotoXinWen(false);
						loading.setVisibility(View.GONE);
						TimeData.getInstance().islogin=false;
						break;
					case 4:
						gonglueAdapter.notifyDataSetChanged();
						// isremenover turns pull-to-load off once no more pages remain.
						// stopLoadMore ends the footer's loading state in both cases.
						if(TimeData.getInstance().isremenover)
						{
							listView3.setPullLoadEnable(false);
						}else{
							listView3.setPullLoadEnable(true);
						}

						listView3.stopLoadMore();
						loading.setVisibility(View.GONE);
						TimeData.getInstance().islogin=false;
						break;
					case 5:
					{
						// Looks the spinner up again because setContentView may have replaced the
						// layout the old reference came from.
						loading=(LinearLayout)findViewById(R.id.loading);
						loading.setVisibility(View.GONE);
						TimeData.getInstance().islogin=false;
						int id=msg.getData().getInt("id");
						if(Tools.isNetWork(context))
						{
							TimeData.getInstance().ispubuxinwen=true;
							// islogin was cleared just above, so gotoXinWenInfo sends its detail
							// request. It is set again afterward to mark that request in flight.
							// id indexes remens directly with no bounds check.
							gotoXinWenInfo(TimeData.getInstance().remens.get(id));
							TimeData.getInstance().islogin=true;
						}else
						{
							Toast toast=Toast.makeText(context, "请连接网络!", Toast.LENGTH_SHORT);
							toast.show();
							loading.setVisibility(View.GONE);
						}
						break;
					}
					case 6:
					{
						loading=(LinearLayout)findViewById(R.id.loading);
						loading.setVisibility(View.GONE);
						TimeData.getInstance().islogin=false;

						// This local wv2 shadows the field. It is the detail layout's webview, and
						// it is null while a layout without it is showing, in which case the
						// message does nothing.
						WebView wv2 = (WebView) findViewById(R.id.webview);
						if (wv2 != null)
						{
							wv2.setBackgroundColor(Color.TRANSPARENT);
							wv2.getSettings().setJavaScriptEnabled(true);
							wv2.getSettings().setSupportZoom(true);
							wv2.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
							wv2.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							BrowserSettings.getInstance().addObserver(wv2.getSettings());
							BrowserSettings.getInstance().update();
							// The HTML goes through Tools.changeImageSrc first. With a null base
							// URL, relative links inside it do not resolve against any site.
							wv2.loadDataWithBaseURL(null, Tools.changeImageSrc(TimeData.getInstance().ReMenContent), "text/html", "utf-8", null);
							wv2.invalidate();
						}
						break;
					}
					case 7:
					{
						TimeData.getInstance().islogin=false;
						if(Tools.isNetWork(context))
						{
							// Fetches again for the id that gotoXinWenInfo stored in xinwenid.
							TimeData.getInstance().androidclient.getXinWenInfo(TimeData.getInstance().xinwenid);
						}else
						{
							Toast toast=Toast.makeText(context, "请连接网络!", Toast.LENGTH_SHORT);
							toast.show();
							loading.setVisibility(View.GONE);
						}
						break;
					}
					case 27:
						returnclick();
						break;
					case 28:
						if(loading!=null)loading.setVisibility(View.GONE);
						break;
					case 29:
					{
						// obj must be a String URL; any other type throws ClassCastException here.
						String weburl=(String)msg.obj;
						ProgressWebView wv3 = (ProgressWebView) findViewById(R.id.xmw);
						if (wv3 != null)
						{
							wv3.loadUrl(weburl);
							wv3.requestFocusFromTouch();
							wv3.invalidate();
						}
						break;
					}
				}
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis)
			{
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};

		// handler is assigned above, so a reply sent through sendMessage finds it set.
		TimeData.getInstance().androidclient.getReMenWangYou();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
	}

	/**
	 * Keeps its own reference to the list it was given, the shared remens list, so getCount and
	 * getView read whatever that list holds now. After items are appended, notifyDataSetChanged is
	 * enough to redraw.
	 */
	public class GonglueAdapter extends ArrayAdapter<ReMenWangYou>
	{
		private List<ReMenWangYou> items;
		private final Context context;
		@Override
		public int getCount()
		{
			return(items.size());
		}

		public List<ReMenWangYou> getItems()
		{
			return items;
		}

		public void setItems(List<ReMenWangYou> items)
		{
			this.items = items;
		}

		@Override
		public ReMenWangYou getItem(int position)
		{
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return(position);
		}

		public GonglueAdapter(Context context, int textViewResourceId, List<ReMenWangYou> objects)
		{
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View itemView = convertView;
			// Reuses a recycled row and inflates only when the list supplies none.
			if (itemView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.show_gamegonglue, null);
			}
			ReMenWangYou task = items.get(position);
			TextView funame = (TextView) itemView.findViewById(R.id.gonglue_title);
			funame.setText(task.getTitle());
			TextView gamedeskftime = (TextView) itemView.findViewById(R.id.gonglue_time);
			// senddate is in seconds, so multiplying by 1000 gives milliseconds. For example,
			// 86400 is 1970-01-02 00:00 UTC, which shows as 01-02 in GMT+8.
			Date date = new Date(task.getSenddate() * 1000L);
			SimpleDateFormat format = new SimpleDateFormat("MM-dd");
			format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			gamedeskftime.setText(""+format.format(date));
			return itemView;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	public void onLoadMore()
	{
		// While a request is in flight, load-more calls do nothing. The call passes the number of
		// items already held, for example 20 once twenty are loaded.
		if(!TimeData.getInstance().islogin)
		{
			if(Tools.isNetWork(context))
			{
				TimeData.getInstance().androidclient.updataReMenWangYou(TimeData.getInstance().remens.size());
				TimeData.getInstance().islogin=true;
			}else
			{
				Toast toast=Toast.makeText(context, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	public void onRefresh()
	{

	}
	/**
	 * Swaps to the detail layout and fills title and time from the item at once. It then requests
	 * the body, which arrives later and is drawn by message 6.
	 */
	public void gotoXinWenInfo(ReMenWangYou gamenews)
	{
		TimeData.getInstance().ispubuxinwen=true;
		setContentView(R.layout.remeninfo);
		viewid=R.layout.remeninfo;
		loading.setVisibility(View.VISIBLE);

		TextView title=(TextView)findViewById(R.id.xinwen_title);
		title.setText(gamenews.getTitle());
		TextView time=(TextView)findViewById(R.id.xinwen_time);
		// Formatted in GMT+8, so a senddate of 0 shows as 1970-01-01 08:00.
		Date date = new Date(gamenews.getSenddate() * 1000L);
		StringBuffer stringBuilder = new StringBuffer();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		stringBuilder.append(format.format(date));
		time.setText(stringBuilder.toString());
		MobclickAgent.onEvent(this, "remeninfo!", "pass", 2);

		// If another request is already in flight, no body fetch is sent and only the title and
		// time appear.
		if(!TimeData.getInstance().islogin)
		{
			if(Tools.isNetWork(context))
			{
				// xinwenid is stored so message 7 can fetch the same detail again.
				TimeData.getInstance().xinwenid=(int)gamenews.getId();
				TimeData.getInstance().androidclient.getXinWenInfo(gamenews.getId());
				TimeData.getInstance().islogin=true;
			}else
			{
				Toast toast=Toast.makeText(context, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
				loading.setVisibility(View.GONE);
			}
		}

		ImageButton kf_return=(ImageButton)findViewById(R.id.kf_return);
		kf_return.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				gotoXinWen(false);
			}
		});
	}

	/**
	 * Posts a message that carries only what. handler was created on the main thread in onCreate,
	 * so handleMessage runs there.
	 */
	public static void sendMessage(int msgid)
	{
		Message m = new Message();
		m.what = msgid;
		if (handler != null)
		{
			handler.sendMessage(m);
		}
	}
	/**
	 * Rebuilds the list screen from scratch: it reinflates the layout, rewires the web and base
	 * views, and makes a new adapter over remens.
	 */
	public void gotoXinWen(boolean updata)
	{
		setContentView(R.layout.remenlist);
		viewid=R.layout.remenlist;
		// Loads webViewUrl into the new layout's xmw view. The spinner is looked up again below
		// and hidden.
		initWebView();
		initBaseView();
		listView3=(XListView)findViewById(android.R.id.list);

		gonglueAdapter=new GonglueAdapter(RemenActivity.this,R.layout.show_gamegonglue,TimeData.getInstance().remens);
		listView3.setAdapter(gonglueAdapter);

		listView3.setPullLoadEnable(true);
		listView3.setPullRefreshEnable(false);
		listView3.setXListViewListener(this);

		listView3.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,final int pos, long id)
			{
				// false marks that the detail was opened from this list; message 5 sets it true
				// instead.
				TimeData.getInstance().ispubuxinwen=false;
				// the list header occupies position 0
				gotoXinWenInfo(TimeData.getInstance().remens.get(pos-1));
			}
		});

		loading=(LinearLayout)findViewById(R.id.loading);
		loading.setVisibility(View.GONE);
		MobclickAgent.onEvent(this, "remenlist!", "pass", 2);

		TimeData.getInstance().ispubuxinwen=false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On the detail screen, back returns to the list instead of leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK && viewid == R.layout.remeninfo)
		{
			returnclick();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				// Any exception here, such as a null URL or a null wv2, is caught and printed, and
				// the key is still consumed.
				String str = this.wv2.getUrl();
				System.out.println(":" + str);
				// On either top page, calls the page's android_js function before deciding whether
				// to go back.
				if (str.equals(topurl) || str.equals(topurl2))
				{
					wv2.loadUrl("javascript:android_js()");
				}
				if (wv2.canGoBack())
				{
					wv2.goBack();
				} else
				{
					goExit();
					System.out.println("go back!");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		// Back is always reported as handled, so the system never finishes the activity on it.
		// Other keys go to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	public void returnclick()
	{
		if (viewid == R.layout.remeninfo)
		{
			gotoXinWen(false);
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Records the host's current tab in TimeData on every resume.
		TimeData.getInstance().activityTag = MainActivity.mHost.getCurrentTab();
		initBaseView();
		MobclickAgent.onResume(this);
	}
	String topurl = "http://portal.example/";
	String topurl2="http://portal.example/Index";
	String webViewUrl;
	public void initWebView()
	{
		context = this;
		System.out.println("catch:"+getCacheDir());

		loading.setVisibility(View.VISIBLE);
		wv2 = (ProgressWebView) findViewById(R.id.xmw);
		if (wv2 != null)
		{
			wv2.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			wv2.setBackgroundColor(Color.TRANSPARENT);
			wv2.getSettings().setJavaScriptEnabled(true);
			wv2.getSettings().setAllowFileAccess(true);
			wv2.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			wv2.getSettings().setSupportZoom(true);
			wv2.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			wv2.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

			// At 100 it hides the bar and posts 28 to hide the spinner. Otherwise it shows the bar
			// at the given progress.
			wv2.setWebChromeClient(new TestWebChromeClient(new WebChromeClient()){
				public void onProgressChanged(WebView view, int progress)
				{
					if (progress == 100)
					{
						wv2.progressbar.setVisibility(View.GONE);
						sendMessage(28);
					}else{
						wv2.progressbar.setVisibility(View.VISIBLE);
						wv2.progressbar.setProgress(progress);
					}
				}
				//扩展浏览器上传文件
				public void openFileChooser(ValueCallback<Uri> uploadMsg,String acceptType)
				{
					// Request code 4 ties the chooser result back to this callback in
					// onActivityResult.
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					((Activity) context).startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), 4);
				}
				public void openFileChooser(ValueCallback<Uri> uploadMsg)
				{
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					((Activity) context).startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), 4);
				}
				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
				{
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					((Activity) context).startActivityForResult(Intent.createChooser(i, "完成操作需要使用"), 4);
				}
			});
			// Exposed to page script under the name "test". A reported type of 0 opens the same
			// two-press exit window as goExit. A type of -99 opens the bind dialog when bindtype
			// is 0.
			wv2.addJavascriptInterface(new Object(){
				public void android_ret(int ret)
				{
					System.out.println("js int:" + ret);
					pagetype = ret;
					if (pagetype == 0)
					{
						if (isexit == false)
						{
							isexit = true;
							Toast toast = Toast.makeText(RemenActivity.this, "再按一次退出!",Toast.LENGTH_SHORT);
							toast.show();
							tExit = null;
							tExit = new Timer();
							task = null;
							task = new TimerTask(){
								public void run(){
									tExit.cancel();
									isexit = false;
								}
							};
							// The timer clears isexit after 1500 ms, so a second report must come
							// within that time.
							tExit.schedule(task, 1500);
						}
					} else if (pagetype == -99)
					{
						System.out.println("充值成功！");
						if(TimeData.getInstance().bindtype==0)
						{
							showBind();
						}
					}
				}
			}, "test");

			wv2.setWebViewClient(new WebViewClient(){
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// only the portal's own pages open here, with script and the bridge; any other page
					// opens in the browser
					if (String.valueOf(Uri.parse(url).getAuthority()).equals(Uri.parse(TimeData.getInstance().baseurl).getAuthority()))
					{
						// String.valueOf turns a missing authority into the text "null", so a link
						// without a host, such as mailto:, does not match a real host and is
						// handed off.
						return false;
					}
					// If no app handles ACTION_VIEW for the link, the error is only printed, and
					// the web view still stays on its page.
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e)
					{
						e.printStackTrace();
					}
					return true;
				}
			});
			wv2.loadUrl(webViewUrl);
			wv2.requestFocusFromTouch();
			wv2.invalidate();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		System.out.println("returnint:"+requestCode);
		if(requestCode == 4 && mUploadMessage != null)
		{
			// intent is null when the chooser is cancelled. The callback still receives null, so
			// the page's file request gets an answer either way.
			Uri result = intent == null ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	Timer tExit;
	TimerTask task;
	public boolean isexit=false;
	boolean exiting=false;
	/**
	 * The first call arms a 1500 ms window and shows a toast. A call inside that window calls
	 * MainActivity.ExitGame, and exiting stops any later call from repeating it.
	 */
	public void goExit()
	{
		if (isexit == false)
		{
			isexit = true;
			Toast toast = Toast.makeText(RemenActivity.this, "再按一次退出!",Toast.LENGTH_SHORT);
			toast.show();
			tExit = null;
			tExit = new Timer();
			task = null;
			task = new TimerTask(){
				public void run(){
					tExit.cancel();
					isexit = false;
				}
			};
			tExit.schedule(task, 1500);
		}else
		{
			if(!exiting)
			{
				MainActivity.ExitGame();
				exiting=true;
			}
		}
	}

	public void gotoPuBu(View v)
	{
		startActivity(new Intent(context, PuBuActivity.class));
	}

	/**
	 * Dialog whose bind button opens XMCoinActivity and whose other button only closes it; both
	 * dismiss the dialog.
	 */
	public void showBind()
	{
		final Dialog dialog=new Dialog(this, R.style.MyDialog);
		dialog.setContentView(R.layout.dialog_ts);
		TextView view=(TextView)dialog.findViewById(R.id.dialog_text);
		TextView bind=(TextView)dialog.findViewById(R.id.dia_bind);
		TextView exit= (TextView)dialog.findViewById(R.id.dia_exit);
		bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RemenActivity.this, XMCoinActivity.class);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
