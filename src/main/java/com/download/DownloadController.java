/*
 * Runs one download task on its own thread. It reads the file size from the response headers and
 * skips the download when a target file of that size already exists. Otherwise it starts a chain
 * of segment workers and polls them every 1600 ms to update speed, percentage and the
 * notification. When no workers are left it either ends the task as paused or failed, or joins the
 * part files into the target. Each return path ends the task through endTask or lowers
 * manager.activeCount itself, so the dispatcher's count of running tasks drops exactly once per
 * controller.
 */
package com.download;

import android.content.Intent;

import com.valteza.app.DownList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

final class DownloadController extends Thread {
	final DownloadTask task;

	DownloadController(DownloadTask downloadtask) {
		super();
		task = downloadtask;
	}

	@Override
	public final void run() {
		try {
			HttpURLConnection httpurlconnection = (HttpURLConnection) task.url
					.openConnection();
			httpurlconnection.setRequestProperty("Accept-Encoding", "identity");
			httpurlconnection.setConnectTimeout(task.manager.timeout);
			httpurlconnection.setRequestProperty("Referer", task.url
					.toString());
			httpurlconnection.setRequestProperty("Accept-Language", "zh-CN");
			httpurlconnection.setRequestProperty("Charset", "UTF-8");
			httpurlconnection.setRequestProperty("Connection", "Keep-Alive");
			// The size is needed to split the file into byte ranges. When getContentLength gives
			// -1, the raw header is parsed as a fallback; a missing or unparsable header leaves
			// -1, and the task ends in state -1.
			long contentLength = httpurlconnection.getContentLength();
			if (contentLength == -1L) {
				String header = httpurlconnection.getHeaderField("Content-Length");
				if (header != null)
					try {
						contentLength = Long.parseLong(header);
					} catch (NumberFormatException numberformatexception) {
					}
			}
			// Only the headers are read, so the connection is let go here.
			httpurlconnection.disconnect();
			if (contentLength == -1L) {
				DownloadTask.endTask(task, -1);
				return;
			}
			task.totalSize = contentLength;
			// remainingBytes holds the offset of the last byte not yet claimed by a worker, so it
			// starts at totalSize - 1, and workers claim ranges from the end toward offset 0.
			task.remainingBytes = -1L + task.totalSize;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			DownloadTask.endTask(task, -1);
			return;
		}
		task.displayText = (new StringBuilder(
				"\u201C")).append(task.title).append("\u201D下载").toString();
		Intent intent = new Intent();
		intent.setClass(task.manager.context, DownList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		File targetFile = new File(task.filePath);
		// A target of exactly the expected size is taken as already downloaded and ends in state 2
		// without any range requests. Any other existing target is removed, so the joined parts
		// start from an empty file.
		if (targetFile.exists()) {
			if (targetFile.length() == task.totalSize) {
				DownloadTask.endTask(task, 2);
				task.downloadedBytes = task.totalSize;
				if (task.showNotification)
					DownloadTask.postNotification(task, "已下载",
							task.displayText,
							(new StringBuilder(
									"100%，")).append(
									DownloadTask.formatSize(task,
											task.totalSize))
									.append("/")
									.append(DownloadTask
											.formatSize(task,
													task.totalSize)).toString(),
							task.iconResource, intent);
				return;
			} else {
				targetFile.delete();
			}
		}

		// Example: 1000 bytes and three threads give segmentSize 333, and the workers claim
		// 667-999, 334-666 and then 0-333, so segment 0 ends up with 334 bytes. startWorker
		// launches only the first worker; each worker starts the next.
		task.segmentCount = task.manager.threadCount;
		task.segmentSize = task.totalSize / task.segmentCount;
		task.downloadedBytes = 0L;
		task.startWorker();
		// Polling stops once activeWorkers reaches 0. Each worker starts its successor before it
		// ends itself, so the count does not fall to 0 while segments remain.
		do {
			if (task.activeWorkers <= 0)
				break;
			long previousBytes = task.downloadedBytes;
			try {
				sleep(1600L);
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}
			// The bytes gained over one 1600 ms sleep, scaled to one second.
			task.bytesPerSecond = (int) ((task.downloadedBytes - previousBytes) * 1000L / 1600L);
			// For example, 250 of 1000 bytes gives 25; an empty file stays at 0.
			task.progressPercent = (int) (100L * task.downloadedBytes / Math.max(1L, task.totalSize));
			if (task.showNotification) {
				long now = (new Date()).getTime();
				// lastNotify lives on the manager, so progress posts from all of its tasks
				// together are throttled to about one per 1600 ms, and they all share one
				// notification id.
				if (1600L + task.manager.lastNotify < now) {
					task.manager.lastNotify = now;
					DownloadTask
							.postNotification(
									task,
									"正在下载",
									task.displayText,
									(new StringBuilder(String.valueOf(task.progressPercent))).append("% ")
											.append(DownloadTask
													.formatSize(task,
															task.bytesPerSecond))
											.append("/s，")
											.append(DownloadTask
													.formatSize(task,
															task.downloadedBytes))
											.append("/")
											.append(DownloadTask
													.formatSize(task,
															task.totalSize))
											.toString(), task.iconResource, intent);
				}
			}
		} while (true);
		// The loop ends when no workers are left; a stopped task counts as paused (state 3), or
		// failed (-1) when a worker failed, otherwise the parts are joined.
		if (task.stopped) {
			DownloadTask.endTask(task, task.state == -1 ? -1 : 3);
		}
		else {
			// The notification shows 99% here because the parts still have to be joined.
			task.downloadedBytes = task.totalSize;
			if (task.showNotification)
				DownloadTask
						.postNotification(
								task,
								"正在下载",
								task.displayText,
								(new StringBuilder(
										"99%，")).append(
										DownloadTask.formatSize(task,
												task.downloadedBytes))

										.append("/")
										.append(DownloadTask
												.formatSize(task,
														task.totalSize))
										.toString(), task.iconResource, intent);
			// Part 0 holds the start of the file, so renaming it to the target avoids copying it.
			// If the rename fails, the target is created empty below and the loop copies part 0
			// like any other part.
			File firstPart = new File(
					(new StringBuilder(
							String.valueOf(task.manager.directory)))
							.append(task.fileName).append(
									task.manager.partSuffix)
							.append(0).toString());
			firstPart.renameTo(targetFile);
			try {
				if (!targetFile.exists())
					targetFile.createNewFile();
			} catch (IOException ioexception1) {
				ioexception1.printStackTrace();
				DownloadTask.endTask(task, -1);
				return;
			}
			FileOutputStream outputstream;
			try {
				outputstream = new FileOutputStream(targetFile, true);
			} catch (FileNotFoundException filenotfoundexception) {
				filenotfoundexception.printStackTrace();
				DownloadTask.endTask(task, -1);
				return;
			}
			// Parts are appended in index order, which is byte order because index k+1 covers the
			// bytes right after index k. Indices with no part file are skipped.
			int k = 0;
			while (k <= task.manager.threadCount) {
				File partFile = new File(
						(new StringBuilder(String
								.valueOf(task.manager.directory)))
								.append(task.fileName).append(
										task.manager.partSuffix)
								.append(k).toString());
				if (partFile.exists()) {
					InputStream inputstream = null;
					try {
						inputstream = new FileInputStream(partFile);
						byte buff[] = new byte[512];
						do {
							int j = inputstream.read(buff);
							if (j == -1) {
								inputstream.close();
								break;
							}
							outputstream.write(buff, 0, j);
						} while (true);
					} catch (FileNotFoundException filenotfoundexception1) {
						filenotfoundexception1.printStackTrace();
					} catch (IOException ioexception3) {
						ioexception3.printStackTrace();
						// A part that fails to copy is kept and the task ends in state -1; a restart
						// fetches again what the target lacks.
						try {
							inputstream.close();
							outputstream.close();
						} catch (IOException ioexception5) {
						}
						DownloadTask.endTask(task, -1);
						return;
					}
					// Each part is deleted once copied, or when it could not be opened.
					partFile.delete();
				}
				k++;
			}
			try {
				outputstream.close();
			} catch (IOException ioexception4) {
				ioexception4.printStackTrace();
			}
			task.state = 2;
			if (task.showNotification)
				DownloadTask
					.postNotification(
							task,
							"已下载",
							task.displayText,
							(new StringBuilder(
									"100%，")).append(
									DownloadTask.formatSize(task,
											task.totalSize))
									.append("/")
									.append(DownloadTask
											.formatSize(task,
													task.totalSize)).toString(),
							task.iconResource, intent);
			// stopped is raised only after the join, with state 2 already set, so the task reads
			// as finished only when the target is whole.
			task.stopped = true;
			synchronized (task.manager) {
				task.manager.activeCount = -1 + task.manager.activeCount;
			}
		}
	}
}
