/*
 * Reads the task from the broadcast's extra. An install action hands the saved file to the package
 * installer; any other action opens whatever DeviceUtil picks, and nothing happens when no app can
 * open it.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.util.DeviceUtil;

/**
 * Receives the tap on a local finish notification of DownloadService.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadTask task = (DownloadTask) intent.getSerializableExtra(DownloadService.strings[5]);
        // The table string is on the left, so a task with a null action takes the open branch
        // instead of failing.
        if (DownloadService.strings[9].equals(task.action)) {
            DeviceUtil.installApk(context, task.getFilePath());
        } else {
            Intent open = DeviceUtil.createNotificationIntent(context, task, true);
            if (open != null) {
                context.startActivity(open);
            }
        }
    }
}
