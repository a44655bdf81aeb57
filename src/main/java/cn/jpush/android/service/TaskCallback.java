/*
 * Takes one run's progress and result back into DownloadService. quiet turns off the progress
 * notification and its cancel, but the shared queue is updated either way.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.DownloadTask;

/**
 * Takes a TaskRunner's progress and result back to DownloadService.
 */
class TaskCallback {
    private final DownloadService service;
    private final boolean quiet;
    private final int nid;

    TaskCallback(DownloadService service, boolean quiet, int nid) {
        this.service = service;
        this.quiet = quiet;
        this.nid = nid;
    }

    void onProgress(DownloadTask task, long progress, long total) {
        if (!quiet) {
            service.updateProgressNotification(task, nid, progress, total);
        }
    }

    /**
     * Removing a task from the queue goes through DownloadTask.equals, so a copy that came through
     * an intent still removes the queued task with the same message id.
     */
    void onFinished(DownloadTask task, int result) {
        if (!quiet) {
            service.notificationManager.cancel(nid);
        }
        if (result == 0) {
            DownloadService.pendingTasks.remove(task);
            DownloadService.onDownloadFinished(service, task);
        } else {
            DownloadService.showResultNotification(service, nid, task, result);
            // a retryable task stays queued for flushPendingTasks
            task.ready = TaskRunner.isRetryable(result);
            if (!task.ready) {
                DownloadService.pendingTasks.remove(task);
            }
        }
    }
}
