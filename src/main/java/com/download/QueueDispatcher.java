/*
 * Watches the registry's task list and starts a DownloadController for the first task in state 0
 * that is not stopped, whenever the manager runs fewer than maxConcurrent tasks. It raises
 * activeCount itself, and the controller lowers it when the task ends. It returns when the
 * registry stops running. It also finishes the queue as soon as a free slot finds no waiting task,
 * even while other tasks still run.
 */
package com.download;

import java.util.Iterator;

final class QueueDispatcher extends Thread {
    final WidgetRegistry registry;

    QueueDispatcher(WidgetRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final void run() {
        // The loop never sleeps; when all slots are busy it checks again at once.
        do {
            if(registry.running)
            {
                if(registry.downloadManager.activeCount < registry.downloadManager.maxConcurrent)
                {
                    // Start the first waiting task; finish the queue when none is left
                    boolean noneWaiting = true;
                    Iterator<DownloadTask> iterator = registry.tasks.iterator();
                    do
                    {
                        if(!iterator.hasNext())
                            break;
                        DownloadTask downloadtask = iterator.next();
                        if(downloadtask.state == 0 && !downloadtask.stopped)
                        {
                            noneWaiting = false;
                            downloadtask.setState(1);
                            downloadtask.stopped = false;
                            downloadtask.setState(1);
                            // Raised under the manager's lock, the same lock endTask uses to lower
                            // it.
                            synchronized (registry.downloadManager)
                            {
                                registry.downloadManager.activeCount = 1 + registry.downloadManager.activeCount;
                            }
                            (new DownloadController(downloadtask)).start();
                            break;
                        }
                    } while(true);
                    if(noneWaiting)
                    {
                        WidgetRegistry.finishQueue(registry);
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
