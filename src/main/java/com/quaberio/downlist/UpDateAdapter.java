/*
 * Renders pending game updates from a list it holds by reference, read directly by getCount and
 * getItem. getView reuses rows through a ViewHolder kept in the row's tag and fills in the name
 * and a "最新版本" version label. It also sets the icon: the bitmap cached on the game is used, or one
 * is read from storage and cached on the game. Each row's download button posts message 0 with its
 * game to MDownGameActivity's static handler, which starts the download and removes the game from
 * the list.
 */
package com.quaberio.downlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaberio.alarm.R;
import com.quaberio.alarm.TimeData;
import com.quaberio.model.GameManagement;
import com.quaberio.util.Tools;

import java.util.List;

public class UpDateAdapter extends ArrayAdapter<GameManagement> {

	/**
	 * The same list passed to the superclass. setItems replaces only this field, which getCount,
	 * getItem and getView read.
	 */
	private List<GameManagement> items;

	// 声明上下文
	private final Context context;

	public UpDateAdapter(Context context, int textViewResourceId,
			List<GameManagement> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
		System.out.println("new adapter!");
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public List<GameManagement> getItems() {
		return items;
	}

	public void setItems(List<GameManagement> items) {
		this.items = items;
	}

	@Override
	public GameManagement getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when the list shrinks.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.out.println("初始化！");
		View itemView = convertView;
		ViewHolder holder;
		// Rows are inflated once; later binds reuse the child lookups cached in the holder.
		if (itemView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			itemView = mInflater.inflate(R.layout.show_updatagame,
					null);
			holder = new ViewHolder();
			holder.gamename = (TextView) itemView
					.findViewById(R.id.kf_downgamename);
			holder.gamesize = (TextView) itemView
					.findViewById(R.id.kf_gamesize);
			holder.banben = (TextView) itemView
					.findViewById(R.id.banben);
			holder.kouhao = (TextView) itemView
					.findViewById(R.id.jieshao);
			holder.downicon = (ImageButton) itemView
					.findViewById(R.id.down_img);
			holder.caozuo = (TextView) itemView
					.findViewById(R.id.caozuo);
			holder.jindu = (TextView) itemView.findViewById(R.id.jindu);
			holder.gameicon = (ImageView) itemView.findViewById(R.id.kf_downgameicon);
			holder.bar = (ProgressBar) itemView.findViewById(R.id.proo);

			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();			
		}
		if (items.size() > 0) {
			GameManagement task = items.get(position);
			holder.gamename.setText(task.getTitle());
			// The name view is tagged with the game's URL.
			holder.gamename.setTag(task.getUrl());    
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("最新版本:");
			// A "V" is added unless the version code already starts with v or V; e.g. code "2.1"
			// with version "2.1" gives "最新版本:V2.1".
			if(!task.getVersioncode().startsWith("v")&&!task.getVersioncode().startsWith("V"))
			{
				stringBuilder.append("V");
			}
			stringBuilder.append(task.getVersion());			
			holder.banben.setText(stringBuilder.toString());
			
			if(task.getGameicon()!=null){
				holder.gameicon.setBackgroundDrawable(new BitmapDrawable(task.getGameicon()));
			}else{
				// The file name comes from the picture URL. A successful read is cached on the
				// game, so later binds skip the read.
				String imagename = Tools.getImageName(task.getPicurl());
				Bitmap tembitmap = Tools.ReadBitmap(imagename);
				if(tembitmap!= null){  
					task.setGameicon(tembitmap);
					// The bitmap is also copied to the kaifulist entry at the same position, when
					// that list is long enough.
					if(TimeData.getInstance().kaifulist.size()>position){
						TimeData.getInstance().kaifulist.get(position).setGameicon(tembitmap);
					}
					holder.gameicon.setBackgroundDrawable(new BitmapDrawable(tembitmap)); 
				}
			}
			// A new listener is set on every bind, so a recycled row's button always refers to the
			// game it now shows.
			holder.downicon.setOnClickListener(new DownClick(task));		
		}     
		return itemView;
	}  

	private class ViewHolder {
		public TextView gamename;
		public TextView gamesize;
		public TextView banben;
		public TextView kouhao;
		public ImageButton downicon;
		public TextView caozuo;
		public TextView jindu;
		public ImageView gameicon;
		public ProgressBar bar;
	}

	/**
	 * Holds the game captured when the row was bound. The click is sent only while a screen's
	 * handler exists; otherwise it is dropped.
	 */
	public class DownClick implements View.OnClickListener { 
		GameManagement game;
		public DownClick(GameManagement v) {
			game=v;
		}
  
		public void onClick(View v) {
			Message msg=new Message();
			msg.what=0;   
			msg.obj=game;	 
			if(MDownGameActivity.handler!=null){
				MDownGameActivity.handler.sendMessage(msg);
			}   
		}
	}

}
