/*
 * Keeps a table of downloads and runs one Worker thread per active id. enqueue inserts a row and
 * starts a worker, which reads the url and file path back from the row, sends an HTTP request,
 * streams the body into the file and writes status and byte counts back through update. Pause,
 * remove and restart only raise the worker's stopped flag; the worker then stops reading, and
 * finish leaves in place whatever status the caller set. A worker started for an id first joins
 * the one before it, and the workers map, locked on itself, also guards every status write a
 * worker makes.
 */
package com.quaberio.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import com.quaberio.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's own download manager, named after android.app.DownloadManager. Each download is a row
 * of a small SQLite table; a worker thread per download fetches the file over HTTP into
 * <sd>/kfdownloadapk/ and writes its progress to the row. Cursors from query() are live: every row
 * change is announced on CONTENT_URI, so a CursorAdapter with autoRequery refreshes itself.
 */
public class DownloadManager {
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_URI = "uri";
	public static final String COLUMN_TITLE = "title";
	/** 图标地址 */
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_REASON = "reason";
	/**
	 * Starts at -1, meaning the size is not known yet; the worker fills it once the server
	 * answers.
	 */
	public static final String COLUMN_TOTAL_BYTES = "total_size";
	public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
	public static final String COLUMN_LOCAL_URI = "local_uri";

	/**
	 * Each status is a distinct bit, so several can be tested with one mask.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;
	/** Finished and already handed on to the installer; counted as done like STATUS_SUCCESSFUL. */
	public static final int STATUS_SUCCESS_NONEJOY = 32;

	/** Reasons (COLUMN_REASON): HTTP codes >= 400 are stored as they are. */
	public static final int PAUSED_QUEUED_FOR_WIFI = 3;
	public static final int PAUSED_BY_APP = 5;
	/**
	 * Stored when an IOException ends a worker; since HTTP codes stay below 600, it cannot clash
	 * with a stored HTTP code.
	 */
	public static final int ERROR_HTTP_DATA_ERROR = 1004;

	/** Cursors from query() are notified on this Uri whenever a row changes. */
	public static final Uri CONTENT_URI = Uri.parse("content://com.quaberio.alarm.downloads/all");

	private static final String TABLE = "downloads";

	/**
	 * The application context is kept so the manager holds no Activity, even though it and its
	 * worker threads can outlive one.
	 */
	private final Context context;
	/**
	 * Opened once in the constructor and shared by callers and every worker thread.
	 */
	private final SQLiteDatabase db;
	private final File dir = new File(Environment.getExternalStorageDirectory(), "kfdownloadapk");
	/**
	 * The latest worker for each id; reads and writes happen only while synchronized on this map.
	 */
	private final Map<Long, Worker> workers = new HashMap<Long, Worker>();

	public DownloadManager(Context context) {
		this.context = context.getApplicationContext();
		// getWritableDatabase runs onCreate on first use, so this constructor does disk I/O on the
		// calling thread.
		db = new SQLiteOpenHelper(this.context, "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
						+ " description TEXT, status INTEGER, reason INTEGER DEFAULT 0, total_size INTEGER DEFAULT -1,"
						+ " bytes_so_far INTEGER DEFAULT 0, local_uri TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public static class Query {
		/** Every row this manager makes is shown in the downloads screen, so all rows match. */
		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			return this;
		}
	}

	/**
	 * Returns every row, newest id first because ids autoincrement; the caller owns the cursor and
	 * must close it.
	 */
	public Cursor query(Query query) {
		Cursor cursor = db.query(TABLE, null, null, null, null, null, COLUMN_ID + " DESC");
		// Ties the cursor to CONTENT_URI, so each notifyChange below marks it for requery.
		cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
		return cursor;
	}

	/** Adds a download of url and starts it; returns its id. */
	public long enqueue(String url, String title, String description) {
		// The file name comes only from the url, so two urls that give the same name share one
		// file.
		File file = new File(dir, Tools.getImageName(url));
		// A leftover file would make the new worker send a Range request and append to stale
		// bytes; deleting it makes the download start at byte 0.
		file.delete();
		ContentValues values = new ContentValues();
		values.put(COLUMN_URI, url);
		values.put(COLUMN_TITLE, title);
		values.put(COLUMN_DESCRIPTION, description);
		values.put(COLUMN_STATUS, STATUS_PENDING);
		values.put(COLUMN_LOCAL_URI, Uri.fromFile(file).toString());
		// insert returns -1 on failure; the worker started for -1 finds no row and ends without
		// doing anything.
		long id = db.insert(TABLE, null, values);
		start(id);
		return id;
	}

	public void pauseDownload(long id) {
		// The row is marked paused at once; the worker may still be mid-read, but once it sees the
		// flag, finish records only its byte count, so the paused status stays.
		stop(id);
		update(id, STATUS_PAUSED, PAUSED_BY_APP, null, null);
	}

	/** Continues from the bytes already in the file (a Range request). */
	public void resumeDownload(long id) {
		// The new worker joins any earlier one and then asks for the bytes after the file's
		// current length.
		update(id, STATUS_PENDING, 0, null, null);
		start(id);
	}

	/** Starts a failed download again from the first byte. */
	public void restartDownload(long id) {
		// The old worker is flagged first so its last write records only bytes and cannot
		// overwrite the reset below.
		stop(id);
		File file = localFile(id);
		if (file != null) {
			file.delete();
		}
		// total -1 and done 0 reset the progress columns, and with the file gone the new worker
		// sends no Range header.
		update(id, STATUS_PENDING, 0, -1L, 0L);
		start(id);
	}

	public int remove(long id) {
		// Flagging the worker first means its final write goes through finish, which then touches
		// only the byte count of a row that no longer exists.
		stop(id);
		return markRowDeleted(id);
	}

	/** Deletes the row and its file. */
	public int markRowDeleted(long id) {
		File file = localFile(id);
		if (file != null) {
			file.delete();
		}
		int count = db.delete(TABLE, COLUMN_ID + "=?", new String[] { String.valueOf(id) });
		notifyChange();
		return count;
	}

	private File localFile(long id) {
		Cursor c = db.query(TABLE, new String[] { COLUMN_LOCAL_URI }, COLUMN_ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		// Returns null when no row has this id; the path is read back from the file Uri stored by
		// enqueue.
		File file = c.moveToFirst() ? new File(Uri.parse(c.getString(0)).getPath()) : null;
		c.close();
		return file;
	}

	private void start(long id) {
		synchronized (workers) {
			// The current worker for this id is handed over as previous, so the new thread waits
			// for it to end before touching the same file.
			Worker worker = new Worker(id, workers.get(id));
			workers.put(id, worker);
			worker.start();
		}
	}

	private void stop(long id) {
		synchronized (workers) {
			Worker worker = workers.get(id);
			if (worker != null) {
				// Only sets the flag and does not interrupt the thread; the worker notices after
				// its current read returns, which can take up to the 20 s read timeout.
				worker.stopped = true;
			}
		}
	}

	/**
	 * A null total or done leaves that column unchanged; every call notifies CONTENT_URI so live
	 * cursors refresh.
	 */
	private void update(long id, int status, int reason, Long total, Long done) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, status);
		values.put(COLUMN_REASON, reason);
		if (total != null) {
			values.put(COLUMN_TOTAL_BYTES, total);
		}
		if (done != null) {
			values.put(COLUMN_BYTES_DOWNLOADED_SO_FAR, done);
		}
		db.update(TABLE, values, COLUMN_ID + "=?", new String[] { String.valueOf(id) });
		notifyChange();
	}

	private void notifyChange() {
		context.getContentResolver().notifyChange(CONTENT_URI, null);
	}

	/** Fetches one download; after a pause or remove (stopped) it leaves the row to the caller. */
	private class Worker extends Thread {
		final long id;
		final Worker previous;
		/**
		 * volatile so that the flag set by stop() on another thread is seen by this thread's read
		 * loop.
		 */
		volatile boolean stopped;

		Worker(long id, Worker previous) {
			this.id = id;
			this.previous = previous;
		}

		@Override
		public void run() {
			try {
				// A worker stopped just before may still be writing the same file.
				if (previous != null) {
					previous.join();
				}
			} catch (InterruptedException e) {
				return;
			}
			Cursor c = db.query(TABLE, new String[] { COLUMN_URI, COLUMN_LOCAL_URI }, COLUMN_ID + "=?",
					new String[] { String.valueOf(id) }, null, null, null);
			// The row may have been removed while this thread waited on previous; if so there is
			// nothing to fetch.
			if (!c.moveToFirst()) {
				c.close();
				return;
			}
			String url = c.getString(0);
			File file = new File(Uri.parse(c.getString(1)).getPath());
			c.close();
			// Bytes already on disk decide where to resume: with 3000 bytes present the request
			// carries Range: bytes=3000-.
			long done = file.length();
			long total = -1;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				if (done > 0) {
					conn.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_PARTIAL) {
					// 206 means only the rest is sent, so total is the bytes held plus the bytes
					// left: 3000 + 7000 = 10000.
					total = done + conn.getContentLength();
				} else if (code == HttpURLConnection.HTTP_OK) {
					// A 200 means the whole body is coming, either because no Range was sent or
					// because it was ignored, so counting starts again and the file is overwritten
					// below.
					done = 0;
					total = conn.getContentLength();
				} else {
					// Any other code, such as 404 or 416, is stored as the reason, and the row
					// becomes failed.
					conn.disconnect();
					finish(STATUS_FAILED, code, total, done);
					return;
				}
				finish(STATUS_RUNNING, 0, total, done);
				// The folder may not exist yet, and FileOutputStream cannot create missing
				// directories.
				dir.mkdirs();
				InputStream in = conn.getInputStream();
				// Appends only when continuing after a 206; otherwise the old content is
				// truncated.
				OutputStream out = new FileOutputStream(file, done > 0);
				byte[] buffer = new byte[8192];
				long last = SystemClock.uptimeMillis();
				int n = 0;
				try {
					// The flag is checked before each read, so after stop() at most one more
					// buffer is written.
					while (!stopped && (n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						// Progress is written at most about twice a second instead of once per 8
						// KB buffer, which limits database writes and cursor requeries.
						if (SystemClock.uptimeMillis() - last > 500) {
							last = SystemClock.uptimeMillis();
							finish(STATUS_RUNNING, 0, total, done);
						}
					}
				} finally {
					out.close();
					in.close();
					conn.disconnect();
				}
				// n is -1 only when the stream ended; any other value means the loop stopped
				// because of the flag. On success total is set to done, so the size matches the
				// file even when the server sent no length.
				if (n == -1) {
					finish(STATUS_SUCCESSFUL, 0, done, done);
				} else {
					finish(STATUS_PAUSED, PAUSED_BY_APP, total, done);
				}
			} catch (IOException e) {
				// Covers connect and read timeouts and broken streams; if the worker was already
				// stopped, finish records only the bytes.
				finish(STATUS_FAILED, ERROR_HTTP_DATA_ERROR, total, done);
			} finally {
				synchronized (workers) {
					// A newer worker started for this id has already replaced this entry, and it
					// must keep it.
					if (workers.get(id) == this) {
						workers.remove(id);
					}
				}
			}
		}

		/** A stopped worker only records its bytes; a finished download always counts. */
		private void finish(int status, int reason, long total, long done) {
			synchronized (workers) {
				if (stopped && status != STATUS_SUCCESSFUL) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_BYTES_DOWNLOADED_SO_FAR, done);
					db.update(TABLE, values, COLUMN_ID + "=?", new String[] { String.valueOf(id) });
					notifyChange();
				} else {
					update(id, status, reason, total, done);
				}
			}
		}
	}
}
