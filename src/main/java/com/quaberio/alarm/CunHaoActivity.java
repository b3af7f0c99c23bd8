/*
 * Lists the activation codes saved through DBHelper and lets the user copy or delete each one.
 * init runs on create and on every resume: it reopens the database, reloads all records into the
 * shared TimeData list and binds a new CunHaoAdapter over that same list, or shows the tishi panel
 * when there are none. onPause calls dbHelper.cleanup, so the establishDb call in init is needed
 * before the database is used again. The row buttons open confirmation dialogs, and Back or the
 * return button switch the host tab to "SZ".
 */
package com.quaberio.alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberio.model.CardNum;
import com.quaberio.view.XListView;

import java.util.List;

public class CunHaoActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView listView;
	public Context con;
	/**
	 * Created once and reused; it is reopened in init and cleaned up in onPause.
	 */
	private DBHelper dbHelper;
	CunHaoAdapter cunhaoAdapter;
	CardNum curtask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		setContentView(R.layout.cunhao);
		this.initBaseView();
		init();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		init();
	}


	public void init() {
		if (dbHelper == null) {
			dbHelper = new DBHelper(this);
		}
		// Needed on every resume because onPause calls cleanup.
		dbHelper.establishDb();
		// The adapter is given this same list object, so DeleteClick's removals from it are what
		// the list view shows after notifyDataSetChanged.
		TimeData.getInstance().chlist = dbHelper.findCunHaoAll();
		// A null result and an empty list are handled alike: the list view is not rebound and the
		// tishi hint panel is shown.
		if (TimeData.getInstance().chlist != null) {
			if (TimeData.getInstance().chlist.size()>0) {
				LinearLayout tishi = (LinearLayout) findViewById(R.id.tishi);
				tishi.setVisibility(View.GONE);
				listView = (XListView) findViewById(android.R.id.list);
				cunhaoAdapter = new CunHaoAdapter(this, R.layout.show_cunhaomain,
						TimeData.getInstance().chlist);
				// Both pull gestures are turned off, and onRefresh and onLoadMore below do
				// nothing.
				listView.setPullLoadEnable(false);
				listView.setPullRefreshEnable(false);
				listView.setAdapter(cunhaoAdapter);
				listView.setXListViewListener(this);
			} else {
				LinearLayout tishi = (LinearLayout) findViewById(R.id.tishi);
				tishi.setVisibility(View.VISIBLE);
			}
		} else {
			LinearLayout tishi = (LinearLayout) findViewById(R.id.tishi);
			tishi.setVisibility(View.VISIBLE);
		}
		ImageButton returnbtn = (ImageButton) findViewById(R.id.kf_return);
		
		returnbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity.mHost.setCurrentTabByTag("SZ");
			}
		});
	}


	@Override
	protected void onPause() {
		super.onPause();
		dbHelper.cleanup();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回
			MainActivity.mHost.setCurrentTabByTag("SZ");
			break;
		}
		// Back is consumed: it switches to the "SZ" tab instead of finishing this activity. Other
		// keys are left to the system.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}


	@Override
	public void onRefresh() {
		
	}


	@Override
	public void onLoadMore() {
		
	}
	
	/**
	 * getCount, getItem and getView read the items field rather than ArrayAdapter's own store, so
	 * setItems changes which rows these methods return; item ids are just the row positions.
	 */
	public class CunHaoAdapter extends ArrayAdapter<CardNum> {
		private List<CardNum> items;
		private final Context context;

		public CunHaoAdapter(Context context, int textViewResourceId,
				List<CardNum> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		public int getCount() {
			return items.size();
		}

		public List<CardNum> getItems() {
			return items;
		}

		public void setItems(List<CardNum> items) {
			this.items = items;
		}

		public CardNum getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row view is reused and only a missing one is inflated; the text and both
			// click listeners are set again on every call, so a reused view gets the code and
			// index of its new position.
			if (null == itemView) {
				itemView = inflater.inflate(R.layout.show_cunhaomain,
						null);
			}
			CardNum task = items.get(position);
			TextView gamename = (TextView) itemView
					.findViewById(R.id.kf_gamename);
			gamename.setText(task.getGamename());
			
			TextView usehao = (TextView) itemView
					.findViewById(R.id.usehao);
			usehao.setText("激活码：" + task.getCardinfo());
			
			ImageButton fuzhi = (ImageButton) itemView.findViewById(R.id.fuzhi);
			fuzhi.setOnClickListener(new gonghuiClick(task.getCardinfo()));
			
			ImageButton shanchu = (ImageButton) itemView.findViewById(R.id.shanchu);
			// The listener keeps the row index, not the record; it is used later to look the
			// record up in the shared TimeData list.
			shanchu.setOnClickListener(new DeleteClick(position));
			return itemView;
		}
	}
	
	/**
	 * Holds the activation code of one row; clicking shows a dialog whose confirm button writes
	 * that code to the clipboard.
	 */
	public class gonghuiClick implements View.OnClickListener {
		String qqqun = " ";

		public gonghuiClick(String qq) {
			qqqun = qq;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = null;
			Dialog dialog = null;
			// dialog was just set to null, so this branch runs on every click and builds a new
			// dialog each time.
			if (dialog == null) {
				builder = new AlertDialog.Builder(CunHaoActivity.this);
				builder.setMessage("复制成功！");
				// Back does not close it, so the code is copied whenever the dialog is shown.
				builder.setCancelable(false);
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							    clip.setText(qqqun);
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	public class DeleteClick implements View.OnClickListener {
		/**
		 * Index into TimeData.getInstance().chlist, the list the adapter displays.
		 */
		int pos = 0;

		public DeleteClick(int index) {
			pos = index;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = null;
			Dialog dialog = null;
			if (dialog == null) {
				builder = new AlertDialog.Builder(CunHaoActivity.this);
				builder.setMessage("确认删除?");
				// The dialog title is the game name of the record at pos.
				builder.setTitle(TimeData.getInstance().chlist.get(pos).getGamename());
				builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The database record is deleted by its card info, then the same
								// object is removed from the shared list and the adapter
								// refreshed. With three rows, confirming at pos 1 deletes that
								// code, the list drops to two entries and getCount returns 2.
								dbHelper.deleteCunHao(TimeData.getInstance().chlist.get(pos).getCardinfo());
								TimeData.getInstance().chlist.remove(TimeData.getInstance().chlist.get(pos));
								cunhaoAdapter.notifyDataSetChanged();
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog = builder.create();
				dialog.show();
			}
		}
	}

}
