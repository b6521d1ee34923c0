/*
 * Holds the state of one download, shared by its controller, its segment workers and the
 * dispatcher, plus the static helpers they call to end the task, end a worker, format sizes and
 * post the notification. Workers are counted through startWorker and endWorker under the task's
 * lock, while the manager's count of running tasks is lowered under the manager's lock. Setting
 * stopped, directly or through setState, makes every worker leave its read loop.
 */
package com.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

public final class DownloadTask {
	/**
	 * Scales bytes to K, then to M above 1024 K and to G above 1024 M, with one decimal. For
	 * example, 1,572,864 bytes is 1536 K, which prints as "1.5M", while exactly 1024 K still
	 * prints "1024.0K".
	 */
	static String formatSize(DownloadTask task, double bytes)
	  {
	    double size = bytes / 1024.0D;
	    if (size > 1024.0D)
	    {
	      size /= 1024.0D;
	      if (size > 1024.0D)
	        return task.sizeFormat.format(size / 1024.0D) + "G";
	      else
	        return task.sizeFormat.format(size) + "M";
	    }
	    else
	    {
	      return task.sizeFormat.format(size) + "K";
	      
	    }
	  }
    /**
     * Marks the whole task finished in the given state and frees its slot on the manager, so the
     * dispatcher can start another waiting task.
     */
    static void endTask(DownloadTask downloadtask, int state)
    {
        downloadtask.state = state;
        downloadtask.stopped = true;
        synchronized (downloadtask.manager)
        {
            downloadtask.manager.activeCount = -1 + downloadtask.manager.activeCount;
        }
    }
    /**
     * Ends one segment worker. A failed one stops the task in state -1, so the other workers stop
     * too and the controller ends the task once, when no worker is left.
     */
    static void endWorker(DownloadTask downloadtask, boolean failed)
    {
        synchronized (downloadtask)
        {
            if (failed)
            {
                downloadtask.state = -1;
                downloadtask.stopped = true;
            }
            downloadtask.activeWorkers = -1 + downloadtask.activeWorkers;
        }
    }
	  /**
	   * Every call posts with the fixed id 2, so each post replaces the previous notification,
	   * whichever task posted it.
	   */
	  static void postNotification(DownloadTask task, String tickText, String title, String body,
			    Object icon, Intent intent)
	  {
	    NotificationManager notificationManager = (NotificationManager) task.manager.context.getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = new Notification();
	    notification.icon = 0x7f020056;
	    notification.tickerText = tickText;
	    notification.when = System.currentTimeMillis();
	    PendingIntent pendingIntent = PendingIntent.getActivity(task.manager.context, 0, intent, 0);
	    notification.setLatestEventInfo(task.manager.context, title, body, pendingIntent);
	    notification.flags = Notification.FLAG_AUTO_CANCEL;
	    int iconViewId = -1;
	    Class<?> rIdClass = null;
	    try {
			// The id of the icon view in the standard notification layout is looked up by
			// reflection. When it can't be found, iconViewId stays -1 and the layout's icon is
			// left unchanged.
			rIdClass = Class.forName("com.android.internal.R$id");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	    Field field = null;
	    if (rIdClass != null)
			try {
				field = rIdClass.getField("icon");
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
	    if (field != null)
		{
	      field.setAccessible(true);
			try {
				iconViewId = field.getInt(null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
	    }
	    // contentView is filled by setLatestEventInfo. The icon may be a Bitmap or an Integer
	    // resource; any other type falls back to the same resource as notification.icon.
	    if ((iconViewId != -1) && (notification.contentView != null) && (icon != null))
	    {
	      if ((icon instanceof Bitmap))
	      {
	        notification.contentView.setImageViewBitmap(iconViewId, (Bitmap)icon);
	      }
	      else if ((icon instanceof Integer))
	      {
	        notification.contentView.setImageViewResource(iconViewId, (Integer) icon);
	       
	      }
	      else
	      {
	        notification.contentView.setImageViewResource(iconViewId, 0x7f020056);
	               }
	    }
	    notificationManager.notify(2, notification);
	  }
	  public DownloadManager manager = null;
	  public int index = 0;
	  public URL url = null;
	  public String filePath = null;
	  public String fileName = null;
	  public String baseName = null;
	  public String suffix = null;
	  public long totalSize = -1L;
	  /**
	   * Offset of the last byte not yet given to a segment worker; the controller sets it to
	   * totalSize - 1 and the worker chain lowers it to 0.
	   */
	  public long remainingBytes = -1L;
	  public long downloadedBytes = 0L;
	  public long timestamp = -1L;
	  public int bytesPerSecond = 0;
	  public int progressPercent = 0;
	  public int state = 0; // state 0: waiting, 1: download, 2: completed, 3: paused
	  /**
	   * Counted down by each worker as it starts; the value after the decrement is that worker's
	   * segment index and part-file number.
	   */
	  public int segmentCount = 0;
	  /**
	   * Number of running segment workers; the controller keeps polling until it reaches 0.
	   */
	  public int activeWorkers = 0;
	  public long segmentSize = 0L;
	  public boolean stopped = true;
	  public boolean showNotification = true;
	  public Object tag = null;
	  public String title = null;
	  public Object iconResource = null;
	  public String displayText = null;
	  DecimalFormat sizeFormat = new DecimalFormat("0.0");

	  public DownloadTask(DownloadManager manager, String urlString, String baseName, String suffix, String fileName, Object tag, String title, Object iconResource, boolean showNotification)
	    throws MalformedURLException
	  {
	    this.manager=manager;
	    index=0;
	    this.fileName=fileName;
	    url=new URL(urlString);
	    // filePath is the target of the joined download. Part files are named from
	    // manager.directory, fileName and manager.partSuffix instead.
	    filePath=(baseName+suffix);
	    this.baseName=baseName;
	    this.suffix=suffix;
	    this.tag=tag;
	    this.title=title;
	    this.iconResource=iconResource;
	    this.showNotification=showNotification;
	    // Must be false for the dispatcher to pick up a task in state 0.
	    stopped=false;
	  }

	  public final void setState(int newState)
	  {
	    state=newState;
	    // State 0 clears progress and stopped, so the dispatcher queues the task again. States 3
	    // and -2 only raise stopped, which ends the workers; the controller then records state 3
	    // unless a worker has already set -1.
	    if (newState == 0)
	    {
	      downloadedBytes=0;
	      timestamp=-1;
	      stopped=false;
	    }
	    else if (newState == 3)
	    {
	      stopped=true;
	    }
	    else if (newState == -2)
	    {
	      stopped=true;
	    }
	  }

	  /**
	   * Synchronized on the task, like endWorker, so the counter is raised before the thread
	   * starts and never interleaves with a worker's decrement.
	   */
	  public final synchronized void startWorker()
	  {
	    activeWorkers=(1+activeWorkers);
	    (new SegmentDownloader(this)).start();
	  }
}
