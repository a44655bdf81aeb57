/*
 * Builds the notifications and resource lookups that a download uses. getNotificationId gives each
 * task one stable id per kind, so its progress and finish notifications stay apart across calls.
 * build turns an open intent into a tappable finish notification that clears itself when tapped.
 * getResourceIds looks names up through PushConfig.context, so ServiceInterface must have filled
 * that first.
 */
package cn.jpush.android.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.DownloadTask;

import java.util.HashMap;

public class NotificationBuilder {
    /**
     * Stable for a task and kind: 0 finish or result, 1 progress.
     */
    public static int getNotificationId(DownloadTask task, int kind) {
        // Example: messageId "7" hashes to 55, so kind 0 gives 1705 and kind 1 gives 1706; a null
        // messageId hashes as "null" instead of failing.
        return 31 * String.valueOf(task.messageId).hashCode() + kind;
    }

    /**
     * The notification of a finished download; null when there is no intent to open it.
     */
    public static Notification build(Context context, int id, Intent intent, DownloadTask task,
                                     boolean needAutoInstall, boolean triggerLocal) {
        if (intent == null) {
            return null;
        }
        String text = needAutoInstall ? "下载完成，点击安装" : "下载完成，点击打开";
        // With the request code id and FLAG_UPDATE_CURRENT, a later build for the same id reuses
        // the pending intent but with the newest extras; triggerLocal sends the intent as a
        // broadcast instead of starting it as an activity.
        PendingIntent contentIntent = triggerLocal
                ? PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download_done;
        notification.when = System.currentTimeMillis();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, task.title, text, contentIntent);
        return notification;
    }

    /**
     * The ids of those names of that type in the app's resources; names that aren't there are left out.
     */
    public static HashMap<String, Integer> getResourceIds(String type, String[] names) {
        HashMap<String, Integer> ids = new HashMap<String, Integer>();
        for (String name : names) {
            int id = PushConfig.context.getResources().getIdentifier(name, type, PushConfig.context.getPackageName());
            // getIdentifier gives 0 for a name it can't find, so 0 is what marks a name as absent.
            if (id != 0) {
                ids.put(name, id);
            }
        }
        return ids;
    }
}
