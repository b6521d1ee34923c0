package com.download;

import java.util.Iterator;

/**
 * Polls the registry while it is running and starts at most one waiting task per pass whenever a
 * download slot is free.
 */
final class QueueDispatcher extends Thread {
    final WidgetRegistry manager;

    QueueDispatcher(WidgetRegistry manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        do {
            if(manager.running)
            {
                // With every slot busy the outer loop repeats at once, until a slot frees or
                // running turns false.
                if(manager.downloadManager.activeCount < manager.downloadManager.maxConcurrent)
                {
                    // Start the first waiting task; finish the queue when none is left
                    boolean flag = true;
                    Iterator iterator = manager.tasks.iterator();
                    do
                    {
                        if(!iterator.hasNext())
                            break;
                        DownloadTask downloadtask = (DownloadTask)iterator.next();
                        // Only waiting (state 0) tasks that are not stopped qualify, so paused,
                        // finished and failed tasks are passed over.
                        if(downloadtask.state == 0 && !downloadtask.stopped)
                        {
                            flag = false;
                            downloadtask.setState(1);
                            downloadtask.stopped = false;
                            downloadtask.setState(1);
                            // The slot taken here is given back by endTask or by the controller
                            // once it has joined the parts.
                            synchronized (manager.downloadManager)
                            {
                                manager.downloadManager.activeCount = 1 + manager.downloadManager.activeCount;
                            }
                            (new DownloadController(downloadtask)).start();
                            break;
                        }
                    } while(true);
                    // Still true only when no task qualified, so the queue is finished and this
                    // thread exits.
                    if(flag)
                    {
                        WidgetRegistry.finishQueue(manager);
                        return;
                    }
                }
            } else
            {
                return;
            }
        } while(true);
    }
}
