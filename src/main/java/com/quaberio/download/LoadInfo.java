/*
 * A snapshot of a download's total size and completed bytes, taken by
 * Downloader.getDownloaderInfors from its current counters.
 */
package com.quaberio.download;

/**
 * Size and bytes done of a download.
 */
public class LoadInfo {
	private int fileSize;
	private int complete;
	private String urlstring;

	public LoadInfo(int fileSize, int complete, String urlstring) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.urlstring = urlstring;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getComplete() {
		return complete;
	}
}
