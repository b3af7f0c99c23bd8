/*
 * Shows a game search screen that switches between two views: a panel of up to nine recommended
 * game buttons and a result list. Requests go out through TimeData.getInstance().androidclient,
 * and results come back as message 1 or 2 to a static Handler. The handler copies TimeData's
 * searchlist/searchgift or searchpage into the shared tasks list, which MessageAdapter renders.
 * searchcatch holds the last query sent, so pressing Enter, tapping the search button or tapping a
 * recommendation button does not resend the same query, and killme clears it when leaving the
 * result list. The handler and default icon are static, so onCreate must run before
 * sendhandlerMessage or getBitmap can reach this screen.
 */
package com.quaberio.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.dto.KaiFuMessage;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;
import com.quaberio.view.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements the XListView listener, but init switches off both pull refresh and load-more, so
 * onRefresh and onLoadMore are left empty.
 */
public class SearchActivity extends Activity implements XListView.IXListViewListener{
	private XListView listView;
	/**
	 * The adapter shares this list by reference. The handler empties and refills it in place and
	 * then calls notifyDataSetChanged, so it must not be replaced with a new list.
	 */
	private List<KaiFuMessage> tasks = new ArrayList<KaiFuMessage>();
	public Context con;
	MyReceiver receiver;
	private MessageAdapter gameAdapter;
	/**
	 * Placeholder bitmap handed to the async loaders while an icon downloads. It is static because
	 * getBitmap(String, ImageView) is static, and it is decoded again on each onCreate.
	 */
	static  Bitmap defaulIcon;
	public Map<String,GameManagement> downgm2 = new HashMap<String,GameManagement>();
	public boolean isfirse=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con=this;
		defaulIcon=BitmapFactory.decodeResource(getResources(), R.drawable.auto_serial_image_bg);
		setCurrentView(R.layout.search);

		// The static handler is set before the first page request below. If it were null,
		// sendhandlerMessage would drop the message and only print a console line.
		handler = createHandler();

		// A missing connection only raises a toast; the recommendation request is still sent.
		if(!Tools.isNetWork(this)){
			Toast toast = Toast.makeText(con, "请连接网络!", Toast.LENGTH_SHORT);
			toast.show();
		}

		// searchid counts recommendation pages. It restarts at 0 here, and the swap button at
		// search_huan adds 1 before each new SearchPage request, so two taps request pages 1 and
		// 2.
		TimeData.getInstance().searchid=0;
		TimeData.getInstance().androidclient.SearchPage(TimeData.getInstance().searchid);

		ImageView backimg=(ImageView) findViewById(R.id.search_back);
		backimg.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) { 
				killme();
			}  
		});  

		ImageView huan=(ImageView) findViewById(R.id.search_huan);
		huan.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View view) { 
				TimeData.getInstance().searchid=TimeData.getInstance().searchid+1;
				TimeData.getInstance().androidclient.SearchPage(TimeData.getInstance().searchid);
			}
		});  
		init2();

		// init must follow setCurrentView, since it looks up views from the search layout by id.
		init();


		if(isfirse){

			isfirse=false;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private int currentViewId;
	/**
	 * setCurrentView records the layout id and installs it. gotoGameDes swaps in the kfdes layout,
	 * which replaces the search views that this class later looks up by id.
	 */
	public  void gotoGameDes(){
		setCurrentView(R.layout.kfdes);
	}
	public void setCurrentView(int id){
		currentViewId = id;
		setContentView(currentViewId);
	}


	private void init(){

		// The adapter and the list both hold the same tasks reference. Pull gestures are disabled,
		// so only the handler changes what is shown.
		gameAdapter=new MessageAdapter( this,R.layout.show_gamemessage, tasks); 
		listView= (XListView) findViewById(R.id.searchlist);
		listView.setAdapter(this.gameAdapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);

		final EditText edit =(EditText)findViewById(R.id.search_EditText);
		// Acts as a hint: the placeholder string is stored as real text shown in gray, and isEmpty
		// records whether the field is currently showing it.
		edit.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				EditText clickEditText=(EditText)v;
				// On focus loss, text that is blank or equal to the placeholder is replaced by the
				// gray placeholder. Any other text is kept, trimmed, in black.
				if(!hasFocus)
				{
					String text=clickEditText.getText().toString().trim();
					if(text.length()>0&!text.equals("搜索游戏")){
						isEmpty=false;
						clickEditText.setTextColor(Color.BLACK);
						clickEditText.setText(text);
					}
					else
					{	
						clickEditText.setText("搜索游戏");
						clickEditText.setTextColor(Color.GRAY);
						isEmpty=true;
					}

				}
				else{

					// On focus gain the text turns black. Only when the field held the placeholder
					// is it cleared and the soft keyboard requested. isEmpty starts false, so this
					// clearing happens only after a focus loss has set it.
					clickEditText.setTextColor(Color.BLACK);
					if(isEmpty)
					{
						clickEditText.setText("");
						InputMethodManager imm=(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if(imm.isActive()){
							imm.showSoftInput(v,0);	

						}
					}

				}
			}
		});

		// Enter starts a search from the keyboard. The event is consumed and the keyboard hidden
		// whether or not a query was sent.
		View.OnKeyListener onKey=new EditText.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode,KeyEvent event)
			{
				boolean result = false;
				// The key action is not checked, so the key-down and key-up of one Enter press
				// both arrive here. The searchcatch comparison stops the second event from sending
				// the same query again.
				if(keyCode==KeyEvent.KEYCODE_ENTER){

					EditText edit =(EditText)findViewById(R.id.search_EditText);
					String temname=edit.getText().toString();
					System.out.println("enter!"+temname);
					if(temname!=null){
						// The placeholder counts as no input and only raises a toast. Matching is
						// case-insensitive, as is the repeat check against searchcatch, so typing
						// abc right after ABC sends nothing.
						if(!temname.equalsIgnoreCase("搜索游戏")){
							if(!temname.equalsIgnoreCase(searchcatch)){
								searchcatch=temname;
								// Sends the query and logs it through Tools.MyFindEvent; the
								// results are shown when message 1 reaches the handler.
								TimeData.getInstance().androidclient.SearchGame(temname);
								Tools.MyFindEvent(con, temname);
							}
						}
						else{
							Toast toast = Toast.makeText(con, "请输入游戏名!", Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					else{
						Toast toast = Toast.makeText(con, "请输入游戏名!", Toast.LENGTH_SHORT);
						toast.show();
					}
					InputMethodManager imm=(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm.isActive()){
						IBinder iBinder=v.getApplicationWindowToken();
						imm.hideSoftInputFromWindow(iBinder,0);	
					}
					result = true;
				}
				return result;
			}
		};
		edit.setOnKeyListener(onKey);


		ImageButton searchbtn =(ImageButton)findViewById(R.id.search_button);
		// The listener re-reads the EditText on every click, so the text captured here at setup
		// does not decide what is searched.
		searchbtn.setOnClickListener(new mSearchOnClickListener(edit.getText().toString().trim()));

		// Hides any keyboard the window opened for the field at start-up.
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(),0);

	}

	/**
	 * Search-button handler. It hides the keyboard first, then applies the same placeholder and
	 * searchcatch checks as the Enter key before calling SearchGame.
	 */
	public class mSearchOnClickListener implements OnClickListener {
		String gamename;
		public mSearchOnClickListener(String gamename) {

		}
		public void onClick(View v) {

			EditText edit =(EditText)findViewById(R.id.search_EditText);

			InputMethodManager imm=(InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm.isActive()){
				IBinder iBinder=v.getApplicationWindowToken();
				imm.hideSoftInputFromWindow(iBinder,0);	
			}

			gamename=edit.getText().toString();
			System.out.println("search game by name!"+gamename);
			if(gamename!=null){
				if(!gamename.equalsIgnoreCase("搜索游戏")){
					if(!gamename.equalsIgnoreCase(searchcatch)){
						searchcatch=gamename;
						TimeData.getInstance().androidclient.SearchGame(gamename);
						Tools.MyFindEvent(con, gamename);
					}
				}
				else{
					Toast toast = Toast.makeText(con, "请输入游戏名!", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			else{
				Toast toast = Toast.makeText(con, "请输入游戏名!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	private void init2(){
	}

	public void onRefresh() {

	}
	public void onLoadMore(){

	}

	/**
	 * Renders each KaiFuMessage row. showtype picks the row's button: the handler sets it to 0 for
	 * searchlist entries and 1 for searchgift entries, while recommendation entries keep the value
	 * they arrived with.
	 */
	public class MessageAdapter extends ArrayAdapter<KaiFuMessage> {

		private List<KaiFuMessage> items;
		private final Context context;

		/**
		 * Count and items come from the list held here, which is the activity's tasks list unless
		 * setItems replaces it.
		 */
		public int getCount() {
			return items.size();
		}
		public List<KaiFuMessage> getItems()
		{
			return items;
		}
		public void setItems(List<KaiFuMessage> items)
		{
			this.items = items;
		}
		public KaiFuMessage getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		public MessageAdapter(Context context, int textViewResourceId,List<KaiFuMessage> items) {
			super(context,textViewResourceId, items);
			this.items = items;
			this.context=context;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Rows are recycled through convertView, so the values set below overwrite those of
			// the row the view last showed.
			View itemView = convertView;
			if (itemView == null) 
			{
				LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.show_gamemessage, null);

			}
			
			
			KaiFuMessage task=items.get(position);
			TextView gamename = (TextView) itemView.findViewById(R.id.kf_gamename);
			gamename.setText(task.getGamename());
			TextView kftime = (TextView) itemView.findViewById(R.id.kf_kftime);
			
			
			// getKftime is in seconds and is scaled to milliseconds, so 3600 becomes 3,600,000.
			// The day comparisons use Date's local-zone fields, while the formatters print in
			// GMT+8.
			StringBuilder stringBuilder = new StringBuilder();
	        stringBuilder.append("开服时间:");
	        Date date=new Date();
	        date.setTime(task.getKftime()*1000L);
	        String zhou=Tools.DateToWeek(date);
	        Date today=new Date();
	        // Built from today's fields plus one day. Date normalises overflow, so the 31st plus
	        // one rolls into the next month. Only year, month and day are compared.
	        Date tomorrow=new Date(today.getYear(),today.getMonth(),today.getDate()+1);
	        SimpleDateFormat format = null;
	        // The same day shows the today label with HH:mm, the next day shows the tomorrow label
	        // with HH:mm, and any other day shows yyyy-MM-dd. Each is followed by the weekday from
	        // Tools.DateToWeek.
	        if(date.getYear()==today.getYear()&&date.getMonth()==today.getMonth()&&date.getDate()==today.getDate())
	        {
	        	format = new SimpleDateFormat("HH:mm");
	            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	            
	            stringBuilder.append("今日");
	            stringBuilder.append(format.format(date));
	        	stringBuilder.append(" "+zhou);
	        }
	        else if(date.getYear()==tomorrow.getYear()&&date.getMonth()==tomorrow.getMonth()&&date.getDate()==tomorrow.getDate())
	        {
	        	format = new SimpleDateFormat("HH:mm");
	            format.setTimeZone(TimeZone.getTimeZone("GMT+8")); 
	            
	            stringBuilder.append("明日");
	            stringBuilder.append(format.format(date));
	        	stringBuilder.append(" "+zhou);
	        }
	        else
	        {
	        	format = new SimpleDateFormat("yyyy-MM-dd");
	            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	            
	            stringBuilder.append(format.format(date));
	        	stringBuilder.append(" "+zhou);
	        }

	        
			kftime.setText(stringBuilder.toString());
			

			TextView interestnum = (TextView) itemView.findViewById(R.id.kf_interestnum);
			StringBuilder stringBuilder2 = new StringBuilder();
			stringBuilder2.append(task.getInterestnum());
			stringBuilder2.append("人感兴趣");
			interestnum.setText(stringBuilder2.toString());

			ImageView gameicon = (ImageView) itemView.findViewById(R.id.kf_gameicon);
			// The icon comes from the bitmap cached on the task first, then from a file read by
			// Tools.ReadBitmap, then from an async download. A file hit is stored on the task so
			// later rebinds skip the read.
			if(task.getGameicon()!=null){
				gameicon.setBackgroundDrawable(new BitmapDrawable(task.getGameicon()));
			}
			else{
				String imagename=Tools.getImageName(task.getPicurl());
				Bitmap tembitmap=Tools.ReadBitmap(imagename);
				if(tembitmap!=null){
					task.setGameicon(tembitmap);
					gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap));
				}
				else
					getBitmap(task.getPicurl(),gameicon);
			}

			ImageView gametype = (ImageView) itemView.findViewById(R.id.kf_gametype);
			// A typeid2 of "0" picks a single-platform icon from typeid: 3 for PC, 8 for mobile,
			// and no image for any other value. Any other typeid2, null included, gives the
			// combined icon.
			if("0".equalsIgnoreCase(task.getTypeid2())){
				if(task.getTypeid()==3){
					gametype.setImageResource(R.drawable.icon_pc);
				}
				else if(task.getTypeid()==8){
					gametype.setImageResource(R.drawable.icon_mobile);
				}
			}
			else{
				gametype.setImageResource(R.drawable.icon_pcmob);
			}
			
			TextView needcoin = (TextView) itemView.findViewById(R.id.coins);
			// The coin cost is shown only when it is positive; zero or a negative value hides the
			// label entirely.
			if(task.getCoins()>0){
				needcoin.setText("需熊猫币："+task.getCoins());
				needcoin.setVisibility(View.VISIBLE);
			}
			else{
				needcoin.setVisibility(View.GONE);
			}
			
			ImageButton gotogamedes= (ImageButton) itemView.findViewById(R.id.gotogamedes);
			// The row button is made non-focusable so the ListView row itself can still take focus
			// and clicks. The icon gets the same listener as the button.
			if(task.getShowtype()==0){
				gotogamedes.setImageResource(R.drawable.detail_btn);
				gotogamedes.setOnClickListener(new mButtonListener(task,task.getGamename()));
				gameicon.setOnClickListener(new mButtonListener(task,task.getGamename()));
				gotogamedes.setFocusable(false);
			}
			else{
				gotogamedes.setImageResource(R.drawable.btn_bg);
				qhButtonListener temqhListener=new qhButtonListener(task.getId(),task.getTitle(),task.getRegurl(),task.getGamename(),task.getCoins());
				gotogamedes.setOnClickListener(temqhListener);
				gameicon.setOnClickListener(temqhListener);
				gotogamedes.setFocusable(false);
			}
			return itemView;
		}
	}

	/**
	 * Back is routed to killme, so it first leaves the result list. Other keys return false
	 * without calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			killme();
			return true;
		}
		return false;

	}

	/**
	 * Two-step back: while results are showing, search_put is GONE, so this restores the
	 * recommendation panel and clears searchcatch so the same query can run again. From the panel,
	 * it finishes the activity.
	 */
	private void killme(){

		LinearLayout searchput=(LinearLayout) findViewById(R.id.search_put);
		XListView searchget=(XListView) findViewById(R.id.searchlist);

		if(searchput.getVisibility()==LinearLayout.GONE)
		{
			searchput.setVisibility(LinearLayout.VISIBLE);
			searchget.setVisibility(LinearLayout.GONE);
			searchcatch="";
		}
		else{
			finish();
		}

	}

	/**
	 * Opens KaiFuMainActivity with the game name and reports interest through addInterestNum.
	 * Without a network connection only a toast appears.
	 */
	public class mButtonListener implements OnClickListener {   
		private String name;
		private int index;
		YouXikfActivity kfactivity;

		public mButtonListener( KaiFuMessage kfm,String name){

			this.name=name;
		}

		public mButtonListener(String name) {
			this.name = name;
		}
		public void onClick(View v) {

			if (Tools.isNetWork(con)) {
				Intent intent = new Intent();
				intent.putExtra("name", name);
				intent.setClass(SearchActivity.this,KaiFuMainActivity.class);

				con.startActivity(intent);
				TimeData.getInstance().androidclient.addInterestNum(name);

			}
			else{
				Toast toast = Toast.makeText( con, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * The prepare count is sent only when online, but the gift address is opened with ACTION_VIEW
	 * either way.
	 */
	public class giftListener implements OnClickListener {	 

		String giftaddress;
		String gamename;

		public giftListener(String name,String giftaddress) {

			this.giftaddress=giftaddress;
			this.gamename=name;

		}

		public void onClick(View v) {

			if(Tools.isNetWork(con)){
				TimeData.getInstance().androidclient.addPrepareNum(gamename);
			}

			Uri uri = Uri.parse(giftaddress);  
			Intent it = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(it);
		}
	}

	/**
	 * Passes id, name, title, download URL and coins as extras to QiangHaoInfoMainActivity. The
	 * one-argument constructor leaves id and coins at 0 and the other strings null.
	 */
	public class qhButtonListener implements OnClickListener {   
		private String name;
		private long id;
		private String xiazaiurl;
		private String title;
		private int coins;
		YouXikfActivity kfactivity;

		public qhButtonListener(long id, String name,String xiazaiurl, String title, int coins){
			this.id=id;
			this.coins=coins;
			this.name = name;
			this.xiazaiurl=xiazaiurl;
			this.title=title;
		}
		public qhButtonListener(String name) {
			this.name = name;
		}
		public void onClick(View v) {

			if (Tools.isNetWork(con)) {
				Intent intent = new Intent();
				intent.setClass(SearchActivity.this,QiangHaoInfoMainActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("name", name);
				intent.putExtra("title",title);
				intent.putExtra("downurl",xiazaiurl);
				intent.putExtra("coins",coins);
				con.startActivity(intent);
			}
			else{
				Toast toast = Toast.makeText( con, "请连接网络!", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}



	/**
	 * A relative picurl gets TimeData's server prefix; anything starting with http, https
	 * included, is used as is. The full URL becomes the view's tag, and each call creates a new
	 * AsynImageLoader with the static handler and default icon.
	 */
	static public void getBitmap(String picurl,ImageView imageView) {

		if(!picurl.startsWith("http")){

			StringBuffer stringb=new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl=stringb.toString();
		}
		imageView.setTag(picurl);
		AsynImageLoader mImageAsynLoader = new AsynImageLoader(handler);
		mImageAsynLoader.loadBitmap(imageView, defaulIcon); 

	}
	boolean isEmpty=false;

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}	 
	}

	/**
	 * Button variant used by the recommendation buttons, built on AsynViewLoader. It is an
	 * instance method but uses the same static handler and icon.
	 */
	public  void getBitmap(String picurl,Button button) {

		if(!picurl.startsWith("http")){
			StringBuffer stringb=new StringBuffer();
			stringb.append(TimeData.getInstance().server);
			stringb.append(picurl);
			picurl=stringb.toString();
		}
		button.setTag(picurl);
		AsynViewLoader mImageAsynLoader = new AsynViewLoader(handler);
		mImageAsynLoader.loadBitmap(button, defaulIcon);
	}

	/**
	 * Static so that getBitmap and sendhandlerMessage can reach it; it holds the handler of the
	 * most recently created activity.
	 */
	public static Handler handler;

	public Handler createHandler() {
		Handler handler = new Handler() 
		{		
			
			/*		具体消息:	
			 * 1.搜索到的信息列表。2.搜索推荐页。	*/
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// Looked up on every message, so these views must be in the current layout when a
				// message arrives.
				LinearLayout searchput=(LinearLayout) findViewById(R.id.search_put);
				XListView searchget=(XListView) findViewById(R.id.searchlist);
				
				switch (msg.what) {
				case 1:

					// Message 1: searchlist entries get showtype 0 and searchgift entries get
					// showtype 1, appended in that order. For example, 2 games and 1 gift give two
					// detail rows followed by one gift row. The result list then replaces the
					// panel.
					tasks.removeAll(tasks);
					
					int i=0;
					
					for(i=0;i<TimeData.getInstance().searchlist.size();i++){
						TimeData.getInstance().searchlist.get(i).setShowtype(0);
						tasks.add(TimeData.getInstance().searchlist.get(i));
					}
					for(i=0;i<TimeData.getInstance().searchgift.size();i++){
						TimeData.getInstance().searchgift.get(i).setShowtype(1);
						tasks.add(TimeData.getInstance().searchgift.get(i));
					}

					gameAdapter.notifyDataSetChanged();
					listView.stopLoadMore();
					
					TimeData.getInstance().islogin=false;
					
					searchput.setVisibility(LinearLayout.GONE);
					searchget.setVisibility(LinearLayout.VISIBLE);
					
					break;
					
				case 2:
					
					// Message 2: the recommendation page refills tasks and fills at most nine
					// buttons. Entries past the ninth go only into tasks, whose list is hidden
					// behind the panel.
					tasks.removeAll(tasks);
					for(int k=0;k<TimeData.getInstance().searchpage.size();k++){
						tasks.add(TimeData.getInstance().searchpage.get(k));
						if(k<9){
							// Recommendation k is drawn on the button whose id is search_button_put1+k,
							// so the nine buttons must have consecutive ids. For example, k=0..8
							// covers search_button_put1..search_button_put9.
							setSearchPut(R.id.search_button_put1+k,TimeData.getInstance().searchpage.get(k));
						}
						
					}
					gameAdapter.notifyDataSetChanged();
					TimeData.getInstance().islogin=false;
					
					searchput.setVisibility(LinearLayout.VISIBLE);
					searchget.setVisibility(LinearLayout.GONE);
					ImageView huan=(ImageView) findViewById(R.id.search_huan);
					// The swap button becomes visible once a recommendation page has arrived.
					huan.setVisibility(ImageView.VISIBLE);
					
					break;
					
				default:
					break;
				}
			}

		};
		return handler;
	}
	/**
	 * Posts a bare what code. Codes 1 and 2 are handled, and the default case ignores any other
	 * value.
	 */
	public static void sendhandlerMessage(int messageid){
		if(handler!=null){
			Message message = new Message(); 
			message.what = messageid;
			handler.sendMessage(message);
		}
		else{
			System.out.println("sendhandlerMessage false!");
		}

	}

	/**
	 * The last query sent. Every search path compares against it, case-insensitively, before
	 * calling SearchGame.
	 */
	private String searchcatch="";
	/**
	 * The icon branch relies on the button ids rising in order. A task icon already cached is used
	 * as is, while one read from file is rounded with radius 5 and cached on the task. Both are
	 * drawn above the text with bounds 1 to 100.
	 */
	public void setSearchPut(int id,final KaiFuMessage task){
		
		Button ibutton=(Button)findViewById(id);
	
		// 前三个按钮带图标
		if(id<=R.id.search_button_put3){
			
			if(task.getGameicon()!=null){
				Bitmap temicon=task.getGameicon();
				BitmapDrawable bd=new BitmapDrawable(temicon);
				bd.setBounds(1, 1, 100, 100);
				ibutton.setCompoundDrawables(null, bd, null, null);	
			}
			else{
				String imagename=Tools.getImageName(task.getPicurl());
				Bitmap tembitmap=Tools.ReadBitmap(imagename);
				if(tembitmap!=null){
					tembitmap=Tools.toRoundCorner(tembitmap, 5);
					task.setGameicon(tembitmap);
					
					BitmapDrawable bd=new BitmapDrawable(tembitmap);
					bd.setBounds(1, 1, 100, 100);
					ibutton.setCompoundDrawables(null, bd, null, null);
				}
				else
					getBitmap(task.getPicurl(),ibutton);
			}
			
			ibutton.setText(task.getGamename());
			
			ibutton.setVisibility(Button.VISIBLE);
			ibutton.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View view) { 
					// The query is read from the button text at click time, which setText has just
					// set to the game name.
					String gname=ibutton.getText().toString();
					if(!gname.equalsIgnoreCase(searchcatch)){
						searchcatch=gname;
						TimeData.getInstance().androidclient.SearchGame(gname);
						Tools.MyFindEvent(con, gname);
					}
				}
			});
		}
		else{

			ibutton.setText(task.getGamename());
			
			ibutton.setVisibility(Button.VISIBLE);
			ibutton.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View view) { 
					String gname=ibutton.getText().toString();
					if(!gname.equalsIgnoreCase(searchcatch)){
						searchcatch=gname;
						TimeData.getInstance().androidclient.SearchGame(gname);
						Tools.MyFindEvent(con, gname);
					}
				}
			});
		}
	}
}
