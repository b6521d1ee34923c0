/*
 * Drives the download queue end to end under Robolectric. An in-process HTTP server on a free
 * local port serves one fixed 1000-byte body, whole or by Range, and logs each request's Range
 * header. Each test adds tasks to the queue's list and calls start(). It then polls with await
 * until the queue has stopped, every slot is back and the tasks reach the wanted state. Served
 * bytes are compared with the target file, and the sorted Range log shows how the body was split
 * or resumed; a shared latch and a raw socket server add paused, short and reset transfers.
 */
package com.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.valteza.app.DownList;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the queue as the README's example does, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {
	/**
	 * With three threads, 1000 bytes split into parts of 334, 333 and 333 bytes, the ranges 0-333,
	 * 334-666 and 667-999 that the tests expect.
	 */
	private final byte[] data = new byte[1000];
	/** The Range header of each request, "" for none. */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/** While set, each ranged response sends half its bytes and waits for it. */
	private volatile CountDownLatch gate = null;
	private HttpServer server;
	private String base;
	private Application context;
	private DownloadManager manager;
	private WidgetRegistry queue;

	@Before
	public void setUp() throws IOException {
		// A varied byte pattern, so a byte written at a wrong offset changes the file and fails
		// the array comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31 + i / 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool serves the part requests in parallel, so one response held on the gate
		// does not stall the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range"), path = exchange.getRequestURI().getPath();
			ranges.add(range == null ? "" : range);
			OutputStream out = exchange.getResponseBody();
			if (range == null) {
				// Length 0 sends the body chunked, with no size.
				exchange.sendResponseHeaders(200, path.equals("/chunked") ? 0 : data.length);
				out.write(data);
			} else {
				// "bytes=334-666" gives start 334 and length 666 + 1 - 334 = 333, turning the
				// inclusive end into a count.
				String[] bounds = range.substring("bytes=".length()).split("-");
				int start = Integer.parseInt(bounds[0]), length = Integer.parseInt(bounds[1]) + 1 - start;
				exchange.sendResponseHeaders(206, path.equals("/chunkedparts") ? 0 : length);
				// The gate is read once, so a response that started while it was set keeps waiting
				// on that latch even after the test clears the field.
				CountDownLatch waitFor = gate;
				// With no gate, half is 0, the first write is empty and the second sends the whole
				// range; with a gate, a 334-byte range sends 167 bytes first.
				int half = waitFor == null ? 0 : length / 2;
				out.write(data, start, half);
				// Flushing pushes the first half to the client before the wait, so the part files
				// grow while the response is held.
				out.flush();
				try {
					if (waitFor != null)
						waitFor.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				out.write(data, start + half, length - half);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		context = RuntimeEnvironment.getApplication();
		// The README's example.
		manager = new DownloadManager(context, context.getFilesDir() + "/");
		queue = new WidgetRegistry(manager);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private DownloadTask add(String url, String name, Object icon) throws IOException {
		DownloadTask task = new DownloadTask(manager, url, context.getFilesDir() + "/" + name, ".bin", name, null,
				name, icon, true);
		// The list is copy-on-write, so a task can be added after an earlier run has ended, as the
		// restart test does.
		queue.tasks.add(task);
		return task;
	}

	/** Waits, bounded, until the tasks are in that state and the queue has ended with every slot back. */
	private void await(int state, DownloadTask... tasks) throws InterruptedException {
		// At most 300 rounds of 50 ms, about 15 seconds; on timeout the asserts below fail instead
		// of the test hanging.
		for (int i = 0; i < 300; i++) {
			boolean done = !queue.running && manager.activeCount == 0;
			for (DownloadTask task : tasks)
				done &= task.state == state;
			if (done)
				break;
			Thread.sleep(50);
		}
		for (DownloadTask task : tasks)
			assertEquals(state, task.state);
		assertEquals(0, manager.activeCount);
		assertFalse(queue.running);
	}

	private byte[] target(DownloadTask task) throws IOException {
		return Files.readAllBytes(new File(task.filePath).toPath());
	}

	/** Waits for the task to complete with the served bytes, having sent these Range headers. */
	private void assertFetched(DownloadTask task, String... asked) throws Exception {
		await(2, task);
		assertArrayEquals(data, target(task));
		// Part requests arrive in any order, so the log is copied and sorted; "" for the unranged
		// request sorts first.
		List<String> sorted = new ArrayList<String>(ranges);
		Collections.sort(sorted);
		assertEquals(Arrays.asList(asked), sorted);
	}

	private Notification notification() {
		// Reads the notification posted under id 2 from Robolectric's shadow of the notification
		// manager.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
	}

	private ImageView customIcon(Notification notification) {
		// Inflates the notification's custom RemoteViews into a throwaway parent to reach the view
		// with id android.R.id.icon.
		return notification.contentView.apply(context, new FrameLayout(context)).findViewById(android.R.id.icon);
	}

	@Test
	public void downloadsOneFileInSegments() throws Exception {
		DownloadTask task = add(base + "/a", "a", null);
		queue.start();
		// One request without Range, then one per thread in the split described at the data field.
		assertFetched(task, "", "bytes=0-333", "bytes=334-666", "bytes=667-999");
	}

	@Test
	public void runsNoMoreThanMaxConcurrentAndRestarts() throws Exception {
		DownloadTask[] tasks = { add(base + "/a", "a", null), add(base + "/b", "b", null), add(base + "/c", "c", null) };
		queue.start();
		int most = 0;
		// Samples every 10 ms, up to 1000 times, how many tasks are in state 1 while the queue
		// works.
		for (int i = 0; i < 1000 && (queue.running || manager.activeCount > 0); i++) {
			int running = 0;
			for (DownloadTask task : tasks)
				if (task.state == 1)
					running++;
			most = Math.max(most, running);
			Thread.sleep(10);
		}
		// The peak must equal maxConcurrent, 2 of the 3 tasks: never all three at once, yet two
		// did overlap.
		assertEquals(manager.maxConcurrent, most);
		await(2, tasks);
		// The first dispatcher has ended, so this start() must launch a new one for the added
		// task.
		DownloadTask later = add(base + "/d", "d", null);
		queue.start();
		await(2, later);
		assertArrayEquals(data, target(later));
	}

	@Test
	public void keepsACompleteFileAndFetchesAnotherSizeAgain() throws Exception {
		DownloadTask task = add(base + "/a", "a", null);
		Files.write(new File(task.filePath).toPath(), data);
		queue.start();
		await(2, task);
		// Only the unranged request was made, so the existing file of the right size was kept and
		// no part was fetched.
		assertEquals(Arrays.asList(""), ranges);
		// A 5-byte file no longer matches the size, so after state 0 and a new start() the body is
		// fetched again; the log was not cleared, hence two "" entries.
		Files.write(new File(task.filePath).toPath(), new byte[5]);
		task.setState(0);
		queue.start();
		assertFetched(task, "", "", "bytes=0-333", "bytes=334-666", "bytes=667-999");
	}

	@Test
	public void pausesAndResumesEachPartFromItsLength() throws Exception {
		gate = new CountDownLatch(1);
		DownloadTask task = add(base + "/a", "a", null);
		queue.start();
		long[] parts = new long[3];
		// Waits until each part holds its first half: 167 + 166 + 166 = 499 bytes, half of 334,
		// 333 and 333 rounded down.
		for (int i = 0; i < 300 && parts[0] + parts[1] + parts[2] < 167 + 166 + 166; i++) {
			Thread.sleep(50);
			for (int k = 0; k < 3; k++)
				parts[k] = new File(manager.directory + "a" + manager.partSuffix + k).length();
		}
		// The task is paused before the held responses are released, and the lengths checked below
		// confirm their second halves never reach the part files.
		task.setState(3);
		CountDownLatch waiting = gate;
		// Cleared before the release, so the resumed requests are not held again.
		gate = null;
		waiting.countDown();
		await(3, task);
		for (int k = 0; k < 3; k++)
			assertEquals(parts[k], new File(manager.directory + "a" + manager.partSuffix + k).length());
		ranges.clear();
		task.setState(0);
		queue.start();
		// Each part resumes from its file length: 0 + 167, 334 + 166 and 667 + 166 give starts
		// 167, 500 and 833.
		assertFetched(task, "", "bytes=167-333", "bytes=500-666", "bytes=833-999");
	}

	@Test
	public void failsWithNoSizeOrNoServer() throws Exception {
		// Binds a free port and closes it, leaving a port that refuses connections.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		// Serves the size, then sends 100 bytes of each range and closes ("/closed") or resets the connection.
		ServerSocket resetting = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket client = resetting.accept();
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// The request line tells "/closed" apart from the resetting path; the header
					// loop stops at the blank line that ends the headers.
					boolean ranged = false, closed = reader.readLine().contains("/closed");
					for (String line = reader.readLine(); !line.isEmpty(); line = reader.readLine())
						ranged |= line.startsWith("Range");
					// Every reply claims 200 with 1000 bytes, but a ranged request gets only 100
					// of them.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
					client.getOutputStream().write(data, 0, ranged ? 100 : 1000);
					Thread.sleep(200);
					// A zero linger timeout makes close() reset the connection; "/closed" and
					// unranged replies close normally.
					client.setSoLinger(ranged && !closed, 0);
					client.close();
				}
			} catch (Exception e) {
			}
		}).start();
		// A whole body with no size, a refused connection, parts with no size, and parts cut short
		// by a reset or by a normal close must each end in state -1.
		DownloadTask chunked = add(base + "/chunked", "a", null);
		DownloadTask refused = add("http://127.0.0.1:" + closedPort + "/b", "b", null);
		DownloadTask chunkedParts = add(base + "/chunkedparts", "c", null);
		DownloadTask reset = add("http://127.0.0.1:" + resetting.getLocalPort() + "/d", "d", null);
		DownloadTask closed = add("http://127.0.0.1:" + resetting.getLocalPort() + "/closed", "e", null);
		queue.start();
		await(-1, chunked, refused, chunkedParts, reset, closed);
		resetting.close();
	}

	@Test
	public void notifiesWithProgressIntentAndIcon() throws Exception {
		Bitmap icon = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		DownloadTask task = add(base + "/a", "a", icon);
		queue.start();
		await(2, task);
		Notification notification = notification();
		assertEquals("已下载", notification.tickerText.toString());
		assertEquals("\u201Ca\u201D下载", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// 1000 bytes is 1000 / 1024 = 0.98K, shown to one decimal as 1.0K for both done and total.
		assertEquals("100%，1.0K/1.0K", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DownList.class.getName(), intent.getComponent().getClassName());
		// The custom view shows the 3-pixel bitmap that was passed as the task's icon.
		assertEquals(3, ((BitmapDrawable) customIcon(notification).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void customIconTakesAResourceId() throws Exception {
		// Posts directly with a color resource id as the icon, which the custom view shows as that
		// color.
		DownloadTask.postNotification(add(base + "/a", "a", null), "t", "title", "body",
				android.R.color.holo_red_dark, new Intent());
		assertEquals(context.getColor(android.R.color.holo_red_dark),
				((ColorDrawable) customIcon(notification()).getDrawable()).getColor());
	}

	@Test
	public void formatSizeSteps() throws Exception {
		DownloadTask task = add(base + "/a", "a", null);
		assertEquals("1.0K", DownloadTask.formatSize(task, 1024));
		// At exactly 1024K the value stays in K; 3145728 is 3 × 1048576 and 3221225472 is 3 ×
		// 1073741824.
		assertEquals("1024.0K", DownloadTask.formatSize(task, 1048576));
		assertEquals("3.0M", DownloadTask.formatSize(task, 3145728));
		assertEquals("3.0G", DownloadTask.formatSize(task, 3221225472.0));
	}

	@Test
	public void setStateBranches() throws Exception {
		DownloadTask task = add(base + "/a", "a", null);
		task.downloadedBytes = 5;
		task.setState(3);
		assertTrue(task.stopped);
		task.setState(0);
		assertFalse(task.stopped);
		assertEquals(0, task.downloadedBytes);
		// -2 sets stopped just as 3 does, and 1 leaves it unchanged, so it is still true here.
		task.setState(-2);
		assertTrue(task.stopped);
		task.setState(1);
		assertTrue(task.stopped);
	}
}
