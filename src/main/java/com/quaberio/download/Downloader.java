/*
 * Runs one multi-part download until it finishes or is paused. download() calls prepare to get the
 * parts, starts one thread per part and joins them all. Each part thread reads its byte range,
 * writes it at its offset in the local file, saves its count through Dao and adds to the shared
 * total through the synchronized added. pause only flips the volatile state, which the read loops
 * check between chunks.
 */
package com.quaberio.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a file in threadcount ranged parts at once; the parts' progress is kept by Dao so a
 * paused download continues where it stopped. Tells the handler of each step of whole percent:
 * message 3 (obj url, arg1 percent added) and message 5 (obj url, arg1 percent done).
 */
public class Downloader {
	/**
	 * download sets DOWNLOADING, pause sets PAUSE, and reset or a finished run sets INIT.
	 */
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;

	/** 已下载百分比 */
	public int haveprocess;
	private String urlstr;
	private String localfile;
	private int threadcount;
	private Handler mHandler;
	private Dao dao;
	private int fileSize;
	/**
	 * The bytes done over all parts. prepare sets it before any thread starts; after that only
	 * added changes it.
	 */
	private int complete;
	private volatile int state = INIT;

	public Downloader(String urlstr, String localfile, int threadcount, Context context, Handler mHandler) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.mHandler = mHandler;
		this.dao = Dao.getInstance(context);
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	public LoadInfo getDownloaderInfors() {
		return new LoadInfo(fileSize, complete, urlstr);
	}

	/** Runs the download and returns when every part has finished or stopped. */
	public void download() {
		state = DOWNLOADING;
		try {
			List<DownloadInfo> infos = prepare();
			List<Thread> threads = new ArrayList<Thread>();
			for (final DownloadInfo info : infos) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						downloadPart(info);
					}
				};
				threads.add(thread);
				thread.start();
			}
			for (Thread thread : threads) {
				thread.join();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A paused run keeps PAUSE. Any other run, including one ended by an exception, returns to
		// INIT.
		if (state == DOWNLOADING) {
			state = INIT;
		}
	}

	/** The saved parts, or on the first run the file's size split into threadcount new parts. */
	private List<DownloadInfo> prepare() throws IOException {
		List<DownloadInfo> infos;
		// isHasInfors is true when no parts are saved, so this branch is the first run.
		if (dao.isHasInfors(urlstr)) {
			HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
			conn.setConnectTimeout(10000);
			fileSize = conn.getContentLength();
			conn.disconnect();
			if (fileSize <= 0) {
				throw new IOException("no size for " + urlstr);
			}
			new File(localfile).getParentFile().mkdirs();
			RandomAccessFile file = new RandomAccessFile(localfile, "rwd");
			file.setLength(fileSize);
			file.close();
			int range = fileSize / threadcount;
			infos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < threadcount; i++) {
				// Example: fileSize 1000 and threadcount 3 give a range of 333 and parts 0-332,
				// 333-665 and 666-999. The last part takes the remainder.
				int end = i == threadcount - 1 ? fileSize - 1 : (i + 1) * range - 1;
				infos.add(new DownloadInfo(i, i * range, end, 0, urlstr));
			}
			dao.saveInfos(infos);
		} else {
			infos = dao.getInfos(urlstr);
			// Rows come back ordered by thread_id, so the last part's end plus one is the file
			// size.
			fileSize = infos.get(infos.size() - 1).getEndPos() + 1;
		}
		complete = 0;
		for (DownloadInfo info : infos) {
			complete += info.getCompeleteSize();
		}
		// Computed as long because complete * 100 would overflow int past about 21 MB. For
		// example, 3,000 of 10,000 bytes gives 30.
		haveprocess = (int) (complete * 100L / fileSize);
		return infos;
	}

	private void downloadPart(DownloadInfo info) {
		int done = info.getCompeleteSize();
		int start = info.getStartPos() + done;
		// A resumed part that is already complete has its start past its end and needs no request.
		if (start > info.getEndPos()) {
			return;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Range", "bytes=" + start + "-" + info.getEndPos());
			// Only a partial answer holds this part's bytes.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				conn.disconnect();
				throw new IOException("no range from " + urlstr);
			}
			RandomAccessFile file = new RandomAccessFile(localfile, "rwd");
			file.seek(start);
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			try {
				// state is checked before each read, so a pause stops every part after its current
				// chunk, with the counts already saved.
				while (state == DOWNLOADING && (n = in.read(buffer)) != -1) {
					file.write(buffer, 0, n);
					done += n;
					// Saved after every chunk, so a resume starts right after the last byte
					// written.
					dao.updataInfos(info.getThreadId(), done, urlstr);
					added(n);
				}
			} finally {
				in.close();
				file.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void added(int length) {
		complete += length;
		// Messages go out only when the whole percent rises. With a 100,000-byte file, the first
		// 8,192 bytes take the percent from 0 to 8, which sends 3 with arg1 8 and then 5 with arg1
		// 8.
		int process = (int) (complete * 100L / fileSize);
		if (process > haveprocess) {
			Message.obtain(mHandler, 3, process - haveprocess, 0, urlstr).sendToTarget();
			haveprocess = process;
			Message.obtain(mHandler, 5, process, 0, urlstr).sendToTarget();
		}
	}

	public void pause() {
		state = PAUSE;
	}

	/** 删除下载记录 */
	public void delete(String urlstr) {
		dao.delete(urlstr);
	}

	public void reset() {
		state = INIT;
	}
}
