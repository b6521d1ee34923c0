package com.download;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The queue: its tasks, the manager they share and whether a dispatcher is running.
 */
public final class WidgetRegistry {
	public volatile boolean running = false;
	public DownloadManager downloadManager = null;
	public List<DownloadTask> tasks = new CopyOnWriteArrayList<DownloadTask>();

	public WidgetRegistry(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	/**
	 * Starts a dispatcher unless one is running; it ends by itself when no task waits.
	 */
	public final synchronized void start() {
		if (!running) {
			running = true;
			(new QueueDispatcher(this)).start();
		}
	}

	static void finishQueue(WidgetRegistry registry) {
		registry.running = false;
	}
}
