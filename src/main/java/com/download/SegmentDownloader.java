/*
 * Downloads one byte range of a task into its own part file. It starts the next worker once its
 * range is claimed, so the workers form a chain that splits the file from the end toward offset 0.
 * An existing part is resumed with a Range request from where it stops, or skipped when it is
 * already complete. Bytes read are added to downloadedBytes under the task's lock. Each return
 * path calls endWorker once, marked failed when the request or a read fails or the range arrived
 * short.
 */
package com.download;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

final class SegmentDownloader extends Thread {
	final DownloadTask task;

	SegmentDownloader(DownloadTask downloadtask) {
		super();
		task = downloadtask;
	}

	@Override
	public final void run() {
		// segmentCount and remainingBytes are changed without a lock. Only one worker touches them
		// at a time, because each worker starts the next only after claiming its range.
		task.segmentCount = -1 + task.segmentCount;
		int segmentIndex = task.segmentCount;
		long chunkSize = 0L;
				
		// Each worker takes segmentSize bytes just below remainingBytes, or everything left when
		// less remains.
		if (task.remainingBytes > task.segmentSize) {
			chunkSize = task.segmentSize;
			task.remainingBytes = task.remainingBytes - task.segmentSize;
		} else {
			chunkSize = task.remainingBytes;
			task.remainingBytes = 0L;
		}
		// the last segment takes whatever is left over
		if (segmentIndex == 0 && task.remainingBytes > 0L) {
			chunkSize += task.remainingBytes;
			task.remainingBytes = 0L;
		}
		// remainingBytes now counts the bytes below this range, which makes it the range's start.
		// The end is inclusive, so the start moves one byte up, past the byte the lower range ends
		// on, except at offset 0.
		long rangeStart = task.remainingBytes;
		long rangeEnd = rangeStart + chunkSize;
		if (rangeStart > 0L)
			rangeStart++;
		// Another worker is started only when bytes remain below this range, so segment 0 ends the
		// chain.
		if (task.remainingBytes > 0L)
			task.startWorker();
		long existingLength = 0L;
		String partPath = (new StringBuilder(
				String.valueOf(task.manager.directory)))
				.append(task.fileName).append(
						task.manager.partSuffix)
				.append(segmentIndex).toString();
		InputStream is;

		BufferedInputStream bufferedinputstream;
		FileOutputStream fileoutputstream;
		File file = new File(partPath);
		if (file.exists()) {
			existingLength = file.length();
			// A complete part has rangeEnd - rangeStart + 1 bytes because the range is inclusive;
			// for range 5-7 that is 3 bytes.
			if (existingLength >= 1L + (rangeEnd - rangeStart)) {
					DownloadTask.endWorker(task, false);
					return;
				}
				HttpURLConnection httpurlconnection;
				try {
					httpurlconnection = (HttpURLConnection) task.url
							.openConnection();
					httpurlconnection.setRequestProperty("Accept-Encoding",
							"identity");
					// The request resumes after the bytes already on disk, and the stream below
					// appends to the part file.
					httpurlconnection.setRequestProperty("Range",
							(new StringBuilder("bytes=")).append(rangeStart + existingLength)
									.append("-").append(rangeEnd).toString());
					httpurlconnection
							.setConnectTimeout(task.manager.timeout);
					httpurlconnection.setRequestProperty("Referer",
							task.url.toString());
					httpurlconnection.setRequestProperty("Accept-Language",
							"zh-CN");
					httpurlconnection.setRequestProperty("Charset", "UTF-8");
					httpurlconnection.setRequestProperty("Connection",
							"Keep-Alive");
					long contentLength = httpurlconnection.getContentLength();
					if (contentLength == -1L) {
						String header = httpurlconnection
								.getHeaderField("Content-Length");
						if (header != null)
							try {
								contentLength = Long.parseLong(header);
							} catch (NumberFormatException numberformatexception1) {
							}
					}
					// Any failure here stops the whole task, which ends in state -1.
					if (contentLength == -1L) {
						DownloadTask.endWorker(task, true);
						return;
					}
					is = httpurlconnection.getInputStream();
					bufferedinputstream = new BufferedInputStream(
							is);
					fileoutputstream = new FileOutputStream(file, true);
				} catch (IOException ioexception1) {
					ioexception1.printStackTrace();
					DownloadTask.endWorker(task, true);
					return;
				}
		} else {
			HttpURLConnection httpurlconnection;
			try {
				httpurlconnection = (HttpURLConnection) task.url
						.openConnection();
				httpurlconnection.setRequestProperty("Accept-Encoding",
						"identity");
				httpurlconnection.setRequestProperty("Range", (new StringBuilder(
						"bytes=")).append(rangeStart).append("-").append(rangeEnd).toString());
				httpurlconnection.setConnectTimeout(task.manager.timeout);
				httpurlconnection.setRequestProperty("Referer", task.url
						.toString());
				httpurlconnection.setRequestProperty("Accept-Language", "zh-CN");
				httpurlconnection.setRequestProperty("Charset", "UTF-8");
				httpurlconnection.setRequestProperty("Connection", "Keep-Alive");
				long contentLength = httpurlconnection.getContentLength();
				if (contentLength == -1L) {
					String header = httpurlconnection
							.getHeaderField("Content-Length");
					if (header != null)
						try {
							contentLength = Long.parseLong(header);
						} catch (NumberFormatException numberformatexception2) {
						}
				}
				if (contentLength == -1L) {
					DownloadTask.endWorker(task, true);
					return;
				}
				is = httpurlconnection.getInputStream();
				bufferedinputstream = new BufferedInputStream(
						is);
				// No part file exists yet, so it is created fresh.
				fileoutputstream = new FileOutputStream(file);
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
				DownloadTask.endWorker(task, true);
				return;
			}
		}
		byte buff[] = new byte[1024];
		synchronized (task) {
			// Bytes kept from an earlier run count toward progress, so the percentage covers the
			// whole file.
			task.downloadedBytes += existingLength;
		}
		boolean failed = false;
		do {
			try {
				int j = bufferedinputstream.read(buff);
				// stopped is checked after each read of up to 1024 bytes. A pause, or a failure in
				// another worker, ends this worker after its current read, and what it has written
				// stays in the part file.
				if (j != -1 && !task.stopped) {
					synchronized (task) {
						task.downloadedBytes = task.downloadedBytes + j;
					}
					fileoutputstream.write(buff, 0, j);
					continue;
				}
			} catch (IOException io) {
				io.printStackTrace();
				failed = true;
			}
			if (is != null)
				try {
					is.close();
				} catch (IOException ioexception5) {
					ioexception5.printStackTrace();
				}
			try {
				fileoutputstream.flush();
				fileoutputstream.close();
			} catch (IOException ioexception7) {
				ioexception7.printStackTrace();
			}
			try {
				bufferedinputstream.close();
			} catch (IOException ioexception10) {
				ioexception10.printStackTrace();
			}
			// A range that ended short while the task still runs counts as failed too.
			if (!task.stopped && file.length() < 1L + (rangeEnd - rangeStart))
				failed = true;
			DownloadTask.endWorker(task, failed);
			break;
		} while (true);
	}
}
