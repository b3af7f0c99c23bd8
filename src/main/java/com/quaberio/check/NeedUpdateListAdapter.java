/*
 * Binds a list of ApplicationInfo records to list rows, one row per record in list order. The
 * adapter keeps a reference to the caller's list, so it shows whatever that list holds when the
 * view refreshes.
 */
package com.quaberio.check;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaberio.alarm.R;

import java.util.List;

/**
 * Rows of the installed apps that have a newer version: icon, name, current and new version.
 */
public class NeedUpdateListAdapter extends BaseAdapter {
	private Context context;
	private List<ApplicationInfo> apps;

	public NeedUpdateListAdapter(Context context, List<ApplicationInfo> apps) {
		this.context = context;
		this.apps = apps;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row's place, not the app, when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. Every field is set again below, so it never shows the
		// previous app's data.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.show_applist, null);
		}
		ApplicationInfo app = apps.get(position);
		((ImageView) convertView.findViewById(R.id.kf_gameicon)).setImageDrawable(app.appIcon);
		((TextView) convertView.findViewById(R.id.kf_gamename)).setText(app.appName);
		((TextView) convertView.findViewById(R.id.kf_version)).setText("当前版本：" + app.versionName + "  最新版本：" + app.newVersionName);
		return convertView;
	}
}
