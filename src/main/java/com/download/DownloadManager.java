package com.download;

import android.content.Context;

/**
 * Settings and counters shared by every task of a queue.
 */
public final class DownloadManager {
	public Context context = null;
	public int timeout = 10000;
	public int threadCount = 3;
	/** Part files are named directory + fileName + partSuffix + index, so it ends with a separator. */
	public String directory = null;
	public String partSuffix = ".part";
	public long lastNotify = 0L;
	public volatile int activeCount = 0;
	public int maxConcurrent = 2;

	public DownloadManager(Context context, String directory) {
		this.context = context;
		this.directory = directory;
	}
}
