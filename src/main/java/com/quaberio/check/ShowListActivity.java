/*
 * Lists the apps held in TimeData.needUpdateapps and, when one is tapped, asks whether to update
 * it and opens a download address for its apk. onCreate builds the list once through fillListView.
 * onItemClick copies the tapped app's name and apk name into fields, which the dialog's update
 * button later reads to build the URL; the cancel button clears the name. downApk then hands that
 * URL to a view intent.
 */
package com.quaberio.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaberio.alarm.R;
import com.quaberio.alarm.TimeData;

/**
 * 显示列表
 **/
public class ShowListActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * 显示列表适配器
	 */
	public NeedUpdateListAdapter appAdapter;	
	/**
	 * Set on each item tap and read when the dialog's update button is pressed. An empty value
	 * means no item is pending, so no download starts.
	 */
	private String curClickItemAppName = "";
	
    private String apkname="";
	private String webServicePath = "https://apps.example/apkupdate/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化显示
		setContentView(R.layout.applist);
		// 填充显示视图
		fillListView();
	}
	
	// 填充ListView视图
	public void fillListView() {
		ListView newUpdateListView = (ListView) findViewById(R.id.listview);
		TextView tv=(TextView)findViewById(R.id.appnums);
        appAdapter = new NeedUpdateListAdapter(this,TimeData.getInstance().needUpdateapps);
		newUpdateListView.setDividerHeight(5);
		
		// With an empty list the count text is not set, and no adapter or click listener is
		// attached, so there is nothing to tap.
		if(!appAdapter.isEmpty())
		{
			int needUpdateCount = appAdapter.getCount();
			tv.setText("当前发现"+needUpdateCount+"款应用需要升级！");
		// 填充要显示的视图
		   newUpdateListView.setAdapter(appAdapter);
		// 注册对应的Item单击事件
		   newUpdateListView.setOnItemClickListener(this);
        }
	}
	/**
	 * 单击Item选项事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 获取点击项的应用信息
		ApplicationInfo clickedItemInfo = (ApplicationInfo) appAdapter.getItem(position);
        curClickItemAppName = clickedItemInfo.appName ;
        apkname=clickedItemInfo.apkName;
		StringBuffer sb = new StringBuffer();	
		Log.i("adapterVerName",clickedItemInfo.versionName);
		sb.append(clickedItemInfo.appName + "\n");
		sb.append("当前版本：" + clickedItemInfo.versionName);	
		sb.append("发现新版本:\n");
		
		sb.append("最新版本:" + clickedItemInfo.newVersionName );
		sb.append("是否更新？"  );

		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("立即更新",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {								
                                  if(!"".equals(curClickItemAppName))
                                  {//制作下载地址,downloadPath
                                      // Builds the URL from webServicePath, the app name and the
                                      // apk file name. For example, app name "com.foo.bar" and apk
                                      // "bar.apk" first give "com foo bar" and "<base>com foo
                                      // bar/bar.apk"; replaceAll then turns every space into an
                                      // underscore, giving "<base>com_foo_bar/bar.apk". Spaces
                                      // already present in the apk name or the base path are
                                      // changed in the same way.
                                      String dirname = curClickItemAppName.replace('.', ' ');
                        			  String loadUrl = webServicePath + dirname +"/"+ apkname;
                        			  
                        			  loadUrl = loadUrl.replaceAll(" ", "_");
                        			  
                        			  Log.i("LoadUrl",loadUrl);
                        			  downApk(loadUrl);
                                  }
                                  else
                                  {
                                	  curClickItemAppName = "";
                                  }
							}
						})
				.setNegativeButton("暂不更新", 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {	
								curClickItemAppName="";
							}
						}

						).create();// 创建
		// 显示对话框
		dialog.show();
	}
	public void downApk(String downurl) {
		try
		{
            // First tries one browser activity by its explicit class name. If building or starting
            // that intent throws, for example because the activity is not installed, the catch
            // block sends the same view intent without a class so the system chooses a handler.
            Intent intent = new Intent(); 
            intent.setAction(Intent.ACTION_VIEW); 
            Uri content_url = Uri.parse(downurl);
            intent.setData(content_url); 
            intent.setClassName("com.android.browser","com.android.browser.BrowserActivity"); 
            startActivity(intent);
		}
		catch(Exception e)
		{
			Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(downurl);
            intent.setData(content_url);
            startActivity(intent); 
		}
		// The toast is shown after either branch has started an activity.
		Toast toast = Toast.makeText(this, "开始下载!", Toast.LENGTH_LONG);
		toast.show();
	}
	
}
