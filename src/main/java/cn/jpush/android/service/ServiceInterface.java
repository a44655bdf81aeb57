/*
 * reportStatus is a stand-in: this project has no connection to a push server, so a task's status
 * is logged instead of reported.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.DownloadTask;

public class ServiceInterface {
    /**
     * init runs before the service starts, so PushConfig is filled before NotificationBuilder
     * looks resources up.
     */
    public static void startDownload(Context context, DownloadTask task) {
        init(context);
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.strings[5], task);
        context.startService(intent);
    }

    /**
     * Only logs the id and code, and it also calls init, so either entry point fills PushConfig.
     */
    public static void reportStatus(String messageId, int code, Context context) {
        init(context);
        Log.i("ServiceInterface", "status of " + messageId + ": " + code);
    }

    /**
     * Fills PushConfig only on the first call. It keeps the application context, not the caller's,
     * so the static field holds no activity. The app's own icon becomes the progress icon.
     */
    private static void init(Context context) {
        if (PushConfig.context == null) {
            PushConfig.context = context.getApplicationContext();
            PushConfig.iconResId = context.getApplicationInfo().icon;
        }
    }
}
