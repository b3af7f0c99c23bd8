/*
 * Stores the progress of each part of a ranged download in SQLite, so a download can resume after
 * a restart. Downloader calls isHasInfors to choose between splitting the file anew and reloading
 * the parts. It calls saveInfos once when parts are created, updataInfos after each chunk and
 * getInfos on resume. delete removes a url's rows. Every method is synchronized on the single
 * instance because the part threads write at the same time.
 */
package com.quaberio.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the parts of each ranged download (table download_info) so a download can continue.
 */
public class Dao {
	private static Dao dao;
	private SQLiteDatabase db;

	private Dao(Context context) {
		// Uses the application context, so the singleton holds no activity. With the version fixed
		// at 1, onUpgrade is never called.
		db = new SQLiteOpenHelper(context.getApplicationContext(), "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table download_info(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, "
						+ "start_pos integer, end_pos integer, compelete_size integer, url char)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static synchronized Dao getInstance(Context context) {
		if (dao == null) {
			dao = new Dao(context);
		}
		return dao;
	}

	/** True when nothing is saved for url yet, i.e. its download has not begun. */
	public synchronized boolean isHasInfors(String url) {
		Cursor cursor = db.rawQuery("select count(*) from download_info where url=?", new String[] { url });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count == 0;
	}

	public synchronized void saveInfos(List<DownloadInfo> infos) {
		for (DownloadInfo info : infos) {
			ContentValues values = new ContentValues();
			values.put("thread_id", info.getThreadId());
			values.put("start_pos", info.getStartPos());
			values.put("end_pos", info.getEndPos());
			values.put("compelete_size", info.getCompeleteSize());
			values.put("url", info.getUrl());
			db.insert("download_info", null, values);
		}
	}

	public synchronized List<DownloadInfo> getInfos(String url) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		// Ordered by thread_id, so the last row is the part that ends at the file's end, which
		// Downloader uses to recover the file size.
		Cursor cursor = db.rawQuery("select thread_id, start_pos, end_pos, compelete_size, url from download_info"
				+ " where url=? order by thread_id", new String[] { url });
		while (cursor.moveToNext()) {
			list.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getString(4)));
		}
		cursor.close();
		return list;
	}

	/**
	 * compeleteSize is the part's running total, not an increment, so a row always holds the
	 * latest count.
	 */
	public synchronized void updataInfos(int threadId, int compeleteSize, String url) {
		db.execSQL("update download_info set compelete_size=? where thread_id=? and url=?",
				new Object[] { compeleteSize, threadId, url });
	}

	public synchronized void delete(String url) {
		db.delete("download_info", "url=?", new String[] { url });
	}
}
