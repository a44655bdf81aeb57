/*
 * Downloads the DownloadTask carried as a serialized extra in each start intent, handling one
 * intent at a time on the IntentService worker thread, and keeps the user informed through
 * status-bar notifications. onHandleIntent checks external storage and adds the task to the static
 * pendingTasks queue. It then picks a notification id, shows a first progress notification for
 * package tasks whose condition does not yet match, and hands the task to a TaskRunner with a
 * TaskCallback. updateProgressNotification redraws one cached notification, while the static
 * helpers showResultNotification and onDownloadFinished take the service explicitly and decide
 * what to show, record or install once a result is known. flushPendingTasks drains the shared
 * queue from any Context, restarting tasks marked ready and putting the rest back. onCreate has to
 * run first, because it creates the notification manager, the progress helper and the custom
 * layout ids the other methods read.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.PushConfig;
import cn.jpush.android.api.NotificationBuilder;
import cn.jpush.android.data.ConditionChecker;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.PackageDownloadTask;
import cn.jpush.android.data.TaskRecorder;
import cn.jpush.android.util.DeviceUtil;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * IntentService queues start intents and runs onHandleIntent for them one after another on a
 * single worker thread, so currentTask holds only the task being handled now.
 */
public class DownloadService extends IntentService {
    /**
     * Lookup table of 22 entries filled by the static initializer; every text, extra key, action
     * and resource name used below is read from it by index.
     */
    static final String[] strings;
    /**
     * Created once in onCreate and handed to every TaskRunner, so it lives on across service
     * instances.
     */
    private static Bundle extras;
    /**
     * Shared by all instances and by static callers. It is a concurrent queue because
     * flushPendingTasks can be called from any thread while the worker thread offers to it.
     */
    public static ConcurrentLinkedQueue<DownloadTask> pendingTasks;
    NotificationManager notificationManager;
    DownloadTask currentTask;
    Handler handler = new MessageHandler(this);
    private ProgressHelper progressHelper;
    /**
     * These ids stay 0 until onCreate resolves them; a layoutId above 0 switches progress updates
     * to the custom RemoteViews layout.
     */
    private Integer titleViewId = 0;
    private Integer progressBarId = 0;
    private Integer iconViewId = 0;
    private Integer progressTextViewId = 0;
    private Integer layoutId = 0;
    /**
     * Cached per service instance, so repeated progress updates reuse one Notification and one
     * RemoteViews and only change their text and bar.
     */
    private Notification notification;
    private RemoteViews remoteViews;

    public DownloadService() {
        // The static initializer has filled strings before any constructor runs; entry 0 becomes
        // the IntentService name, which also names its worker thread.
        super(strings[0]);
    }

    static {
        // Each pass of the outer loop XORs the characters of value with a key chosen by position
        // modulo 5, interns the result and stores it at index. counter starts at -1, so the
        // default case fills slot 0 and cases 0 to 0x14 fill slots 1 to 21 in order. The last of
        // these cases leaves the block, giving 22 entries.
        String[] buffer = new String[22];
        int counter = -0x1;
        int index = 0x0;
        inline_block:
        {
            String value = "";
            String[] s = buffer;
            while (true) {
                char[] b = value.toCharArray();
                int len = b.length;
                int i = 0x0;
                // a one-char string is decoded once before the length is checked; an empty one is not decoded
                boolean check = len != 1;
                while (true) {
                    if (check && len <= i)
                        break;
                    char c = b[i];
                    int v = 0x38;
                    switch (i % 0x5) {
                        case 0x0:
                            break;
                        case 0x1:
                            v = 0x3d;
                            break;
                        case 0x2:
                            v = 0xf;
                            break;
                        case 0x3:
                            v = 0x71;
                            break;
                        default:
                            v = 0x72;
                    }
                    b[i] = (char) (c ^ v);
                    i++;
                    check = true;
                }
                String s_i = new String(b).intern();
                switch (counter) {
                    case 0x0:
                        s[index] = s_i;
                        value = "";
                        counter = 0x1;
                        index = 0x2;
                        break;
                    case 0x1:
                        s[index] = s_i;
                        value = "";
                        counter = 0x2;
                        index = 0x3;
                        break;
                    case 0x2:
                        s[index] = s_i;
                        value = "";
                        counter = 0x3;
                        index = 0x4;
                        break;
                    case 0x3:
                        s[index] = s_i;
                        value = "";
                        counter = 0x4;
                        index = 0x5;
                        break;
                    case 0x4:
                        s[index] = s_i;
                        value = "";
                        counter = 0x5;
                        index = 0x6;
                        break;
                    case 0x5:
                        s[index] = s_i;
                        value = "";
                        counter = 0x6;
                        index = 0x7;
                        break;
                    case 0x6:
                        s[index] = s_i;
                        value = "";
                        counter = 0x7;
                        index = 0x8;
                        break;
                    case 0x7:
                        s[index] = s_i;
                        value = "";
                        counter = 0x8;
                        index = 0x9;
                        break;
                    case 0x8:
                        s[index] = s_i;
                        value = "";
                        counter = 0x9;
                        index = 0xa;
                        break;
                    case 0x9:
                        s[index] = s_i;
                        value = "";
                        counter = 0xa;
                        index = 0xb;
                        break;
                    case 0xa:
                        s[index] = s_i;
                        value = "";
                        counter = 0xb;
                        index = 0xc;
                        break;
                    case 0xb:
                        s[index] = s_i;
                        value = "";
                        counter = 0xc;
                        index = 0xd;
                        break;
                    case 0xc:
                        s[index] = s_i;
                        value = "";
                        counter = 0xd;
                        index = 0xe;
                        break;
                    case 0xd:
                        s[index] = s_i;
                        value = "";
                        counter = 0xe;
                        index = 0xf;
                        break;
                    case 0xe:
                        s[index] = s_i;
                        value = "";
                        counter = 0xf;
                        index = 0x10;
                        break;
                    case 0xf:
                        s[index] = s_i;
                        value = "";
                        counter = 0x10;
                        index = 0x11;
                        break;
                    case 0x10:
                        s[index] = s_i;
                        value = "";
                        counter = 0x11;
                        index = 0x12;
                        break;
                    case 0x11:
                        s[index] = s_i;
                        value = "";
                        counter = 0x12;
                        index = 0x13;
                        break;
                    case 0x12:
                        s[index] = s_i;
                        value = "";
                        counter = 0x13;
                        index = 0x14;
                        break;
                    case 0x13:
                        s[index] = s_i;
                        value = "";
                        counter = 0x14;
                        index = 0x15;
                        break;
                    case 0x14:
                        s[index] = s_i;
                        break inline_block;
                    default:
                        s[index] = s_i;
                        value = "";
                        counter = 0x0;
                        index = 0x1;
                }
            }
        }
        strings = buffer;
        pendingTasks = new ConcurrentLinkedQueue<DownloadTask>();
    }

    /**
     * Polls every queued task. Ready ones are started through ServiceInterface.startDownload and
     * leave the queue. The rest are gathered and offered back only after polling ends, since
     * offering them inside the loop would make poll return them again and the loop would never see
     * null.
     */
    public static void flushPendingTasks(Context context) {
        int taskNum = DownloadService.pendingTasks.size();
        new StringBuilder(strings[12]).append(taskNum).toString();
        Logger.info();
        ArrayList<DownloadTask> unSatisfiedTasks = new ArrayList<DownloadTask>();
        while (true) {
            DownloadTask task = DownloadService.pendingTasks.poll();
            if (task == null)
                break;
            if (task.ready) {
                new StringBuilder(strings[13]).append(task.messageId).toString();
                Logger.info();
                ServiceInterface.startDownload(context, task);
            } else {
                Logger.debug();
                unSatisfiedTasks.add(task);
            }
        }
        // Re-queued tasks go to the tail, after anything offered by other threads while this loop
        // ran.
        for (DownloadTask unSatisfiedTask : unSatisfiedTasks) {
            DownloadService.pendingTasks.offer(unSatisfiedTask);
        }
    }

    /**
     * Draws the download progress for downloadTask in notification slot nid, replacing whatever
     * that slot showed before. With progress 512 and total 2048 the float math gives 0.25 * 100,
     * so percent is 25.
     */
    final void updateProgressNotification(DownloadTask downloadTask, int nid, long progress, long total) {
        String title = downloadTask.title;

        String progressText = strings[1];

        int percent = (int) ((float) progress / total * 100.0F);
        // The percentage is added to the plain text only when total is known. The first call from
        // onHandleIntent passes 0 and 0; the cast of the NaN from 0/0 gives 0, so the bar starts
        // empty and the text shows no number.
        if (total > 0) {
            progressText += percent + "";
        }

        // Built on the first call only; the ongoing flag stops the user from clearing it while the
        // slot is in use.
        if (notification == null) {
            notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download;
            notification.when = System.currentTimeMillis();
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.defaults = Notification.DEFAULT_LIGHTS;
            Intent intent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), nid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = contentIntent;
        }

        // layoutId can be null when the lookup in onCreate returned a map without that key, hence
        // the null check before unboxing.
        if (layoutId != null && layoutId > 0) {
            // The RemoteViews and its icon are set up once; later calls only update the title, the
            // percent text and a bar whose maximum is 100.
            if (remoteViews == null) {
                remoteViews = new RemoteViews(getPackageName(), layoutId);
                remoteViews.setImageViewResource(iconViewId, PushConfig.iconResId);
            }
            remoteViews.setTextViewText(titleViewId, title);
            remoteViews.setTextViewText(progressTextViewId, percent + "");
            remoteViews.setProgressBar(progressBarId, 100, percent, false);
            notification.contentView = remoteViews;
        } else {
            // Without a custom layout the standard template is filled with title and progressText,
            // with an empty Intent as its content.
            Intent intent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), nid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(this, title, progressText, contentIntent);
        }
        notificationManager.notify(nid, notification);
    }

    /**
     * Builds and posts the notification shown when a download completes. For a package task with
     * conditionSatisfied false, a tap goes to PushReceiver with the task attached; every other
     * case uses the intent from DeviceUtil.createNotificationIntent.
     */
    final void showNotification(DownloadTask launchTask, boolean conditionSatisfied) {
        boolean needAutoInstall = launchTask.needsAutoInstall();
        Intent intent;
        boolean triggerLocal = launchTask.isPackage() && !conditionSatisfied;
        if (triggerLocal) {
            intent = new Intent();
            intent.putExtra(strings[5], launchTask);
            intent.setClass(getApplicationContext(), PushReceiver.class);
            intent.setAction(strings[10]);
            // The task's action is chosen between entries 9 and 11 by needsAutoInstall, and it is
            // set after putExtra on the same task object.
            if (launchTask.needsAutoInstall()) {
                launchTask.action = strings[9];
            } else {
                launchTask.action = strings[11];
            }
        } else {
            intent = DeviceUtil.createNotificationIntent(getApplicationContext(), launchTask, false);
        }

        // Id type 0 is used here, while onHandleIntent uses 1 for the progress notification.
        int notificationId = NotificationBuilder.getNotificationId(launchTask, 0);
        Notification notification = NotificationBuilder.build(getApplicationContext(), notificationId, intent, launchTask, needAutoInstall, triggerLocal);
        // When NotificationBuilder returns null, nothing is posted and only an error is logged.
        if (notification != null) {
            notificationManager.notify(notificationId, notification);
        } else {
            Logger.error();
        }
    }

    /**
     * Posts a result notification in slot nid unless result is 0 or the task is silent. Results 2
     * and 3 give auto-cancel notifications with texts 6 and 8. Result 1 gives an ongoing one with
     * text 7. Any other value returns without posting.
     */
    static void showResultNotification(DownloadService service, int nid, DownloadTask task, int result) {
        if (result != 0 && !task.isSilent()) {
            int flags = Notification.FLAG_AUTO_CANCEL;
            String text;
            if (2 == result) {
                text = strings[6];
            } else if (3 == result) {
                text = strings[8];
            } else {
                if (1 != result) {
                    return;
                }
                text = strings[7];
                flags = Notification.FLAG_ONGOING_EVENT;
            }
            String title = task.title;
            // When the result is not retryable, this Intent stays empty, so the PendingIntent
            // built from it has no target class.
            Intent intent = new Intent();
            // a tap on the notification restarts the download when it can be retried
            if (TaskRunner.isRetryable(result)) {
                intent.setClass(service.getApplicationContext(), DownloadService.class);
                // downloadStatus is set to -1 on the task before it goes into the extra, under the
                // same key onHandleIntent reads.
                task.downloadStatus = -1;
                intent.putExtra(strings[5], task);
            }
            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.when = System.currentTimeMillis();
            notification.flags = flags;
            // getService makes a tap start DownloadService; FLAG_UPDATE_CURRENT replaces the
            // extras of an earlier PendingIntent that has the same request code nid.
            PendingIntent contentIntent = PendingIntent.getService(service, nid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(service.getApplicationContext(), title, text, contentIntent);
            service.notificationManager.notify(nid, notification);
        }
    }

    /**
     * Decides what happens after a download. Silent tasks go straight to DeviceUtil.processTask;
     * package tasks with a file are recorded and then notified or installed; file tasks with a
     * path get a notification; anything else is only logged.
     */
    static void onDownloadFinished(DownloadService service, DownloadTask task) {
        if (task.isSilent()) {
            DeviceUtil.processTask(service.getApplicationContext(), task);
        } else {
            String filePath = task.getFilePath();
            if (task.isPackage() && !TextUtils.isEmpty(filePath)) {
                // The cast assumes that a task reporting isPackage is a PackageDownloadTask;
                // otherwise it throws ClassCastException.
                PackageDownloadTask packageTask = (PackageDownloadTask) task;
                // Without extra info, entry 3 is recorded in its place.
                String extraInfo = packageTask.hasExtraInfo ? packageTask.extraInfo : strings[3];
                PackageInfo info = null;
                try {
                    // Reading the archive can fail. The exception is logged and info stays null,
                    // which leaves packageName empty.
                    info = service.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_CONFIGURATIONS);
                } catch (Exception e) {
                    Logger.exception();
                }
                String packageName;
                if (info != null) {
                    packageName = info.packageName;
                } else {
                    packageName = "";
                }
                // falls back to the task's package name when the archive can't be read
                TaskRecorder.record(service, task,
                        TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(packageTask.packageName) ? packageTask.packageName : packageName, extraInfo);
                // When the condition already matches, one notification with conditionSatisfied
                // true is shown and the notify and install flags are ignored. Otherwise each flag
                // acts on its own, so both can fire.
                if (ConditionChecker.matches(packageTask.conditionType, packageTask.conditionValue, service.getApplicationContext())) {
                    service.showNotification(task, true);
                } else {
                    if (packageTask.notifyOnFinish) {
                        service.showNotification(task, false);
                    }
                    if (packageTask.installOnFinish) {
                        DeviceUtil.installApk(service.getApplicationContext(), filePath);
                    }
                    if (!packageTask.notifyOnFinish && !packageTask.installOnFinish) {
                        Logger.info();
                    }
                }
            } else if (task.isFileTask() && !TextUtils.isEmpty(filePath)) {
                service.showNotification(task, false);
            } else {
                new StringBuilder(strings[2]).append(filePath).toString();
                Logger.info();
            }
        }
    }

    /**
     * ConcurrentLinkedQueue.size walks the whole queue, so this costs time in proportion to its
     * length.
     */
    public static boolean hasPendingTasks() {
        return DownloadService.pendingTasks.size() > 0;
    }

    @Override
    public void onCreate() {
        Logger.info();
        super.onCreate();
        // IntentService runs onCreate before any onHandleIntent, so progressHelper and
        // notificationManager exist when the first intent is handled.
        progressHelper = new ProgressHelper(this, getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(strings[20]);
        // The static bundle is created only by the first instance that finds it null and is kept
        // for later ones.
        if (null == DownloadService.extras) {
            DownloadService.extras = new Bundle();
        }

        // Any failure here is logged, and ids not yet assigned stay 0; a layoutId left at 0 keeps
        // progress on the standard template.
        try {
            // layoutId is 0 on each new instance, so the lookup runs once per service creation.
            if (layoutId == 0) {
                String layoutIdName = strings[14];
                HashMap<String, Integer> layoutIds = NotificationBuilder.getResourceIds(strings[15], new String[]{layoutIdName});
                if (layoutIds.size() > 0) {
                    layoutId = layoutIds.get(layoutIdName);
                }
                HashMap<String, Integer> viewIds = NotificationBuilder.getResourceIds(strings[21], new String[]{strings[17], strings[19], strings[18], strings[16]});
                if (viewIds.size() > 0) {
                    titleViewId = viewIds.get(strings[17]);
                    progressBarId = viewIds.get(strings[19]);
                    iconViewId = viewIds.get(strings[18]);
                    progressTextViewId = viewIds.get(strings[16]);
                }
            }
        } catch (Exception e) {
            Logger.exception();
        }
    }

    @Override
    public void onDestroy() {
        Logger.info();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info();
        currentTask = (DownloadTask) intent.getSerializableExtra(strings[5]);
        if (currentTask == null) {
            Logger.warn();
        } else if (!Environment.getExternalStorageState().equals(strings[4])) {
            Logger.warn();
            progressHelper.sendEmptyMessage(0);
        } else if (currentTask.skipDownload) {
            Logger.info();
        } else {
            if (currentTask.needReport) {
                ServiceInterface.reportStatus(currentTask.messageId, 1012, this);
            }
            // contains compares with equals, so whether a re-sent, deserialized copy counts as
            // already queued depends on DownloadTask.equals.
            if (!pendingTasks.contains(currentTask)) {
                pendingTasks.offer(currentTask);
            }
            int nid = NotificationBuilder.getNotificationId(currentTask, 1);
            // quiet becomes true for silent tasks, for package tasks whose condition already
            // matches and for file tasks. Only package tasks with an unmet condition get a first
            // progress notification. A task that is neither a package nor a file is not quiet and
            // starts without one.
            boolean quiet = false;
            if (currentTask.isSilent()) {
                quiet = true;
            } else {
                boolean conditionSatisfied = false;
                if (currentTask.isPackage()) {
                    PackageDownloadTask pt = (PackageDownloadTask) currentTask;
                    conditionSatisfied = ConditionChecker.matches(pt.conditionType, pt.conditionValue, this);
                    if (!conditionSatisfied) {
                        updateProgressNotification(currentTask, nid, 0, 0);
                    }
                }
                if (conditionSatisfied || currentTask.isFileTask()) {
                    quiet = true;
                }
            }

            // The worker thread's priority is lowered to the minimum before the download starts,
            // and it stays lowered for later intents handled on the same thread.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // TaskRunner receives this service, the task, the shared extras bundle and a
            // TaskCallback holding quiet and nid, the same slot used for the progress
            // notification.
            new TaskRunner(this, currentTask, DownloadService.extras, new TaskCallback(this, quiet, nid), 3000);
        }
    }
}
