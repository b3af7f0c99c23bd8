/*
 * Wraps one DownloadManager for the whole process and adds games to its queue. get creates the
 * instance on its first call, so the context passed then is the one the manager is built with.
 * Contexts passed to later calls are ignored.
 */
package com.quaberio.downlist;

import android.content.Context;

import com.quaberio.model.GameManagement;
import com.quaberio.providers.DownloadManager;

/**
 * Holds the app's one DownloadManager and turns a game into a download of its url, titled with
 * its name and described by its picture url (the downloads list shows that picture).
 */
public class DownManager_info {
	private static DownManager_info instance;
	private DownloadManager downloadManager;

	private DownManager_info(Context context) {
		downloadManager = new DownloadManager(context);
	}

	/**
	 * Synchronized so that two first calls at once cannot create two managers.
	 */
	public static synchronized DownManager_info get(Context context) {
		if (instance == null) {
			instance = new DownManager_info(context);
		}
		return instance;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public void download(GameManagement gm) {
		// Games from the update list carry no picture url.
		String picurl = gm.getPicurl() == null ? "" : gm.getPicurl();
		downloadManager.enqueue(gm.getUrl(), gm.getTitle(), picurl);
	}
}
