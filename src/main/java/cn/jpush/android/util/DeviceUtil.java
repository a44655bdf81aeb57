/*
 * Turns a finished task into an action. installApk starts the package installer on a file.
 * createNotificationIntent picks what a finish notification or PushReceiver opens. processTask,
 * for silent tasks, either installs or only logs. Every method reads the task's filePath, which
 * TaskRunner sets only after a successful download.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.jpush.android.data.ConditionChecker;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.PackageDownloadTask;

import java.io.File;

public class DeviceUtil {
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
     * PushReceiver's.
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The intent that opens what the task brought: the installed package when its condition holds,
     * else the saved file by its type; null when nothing can open it.
     */
    public static Intent createNotificationIntent(Context context, DownloadTask task, boolean newTask) {
        Intent intent = null;
        PackageDownloadTask packageTask = task.isPackage() ? (PackageDownloadTask) task : null;
        // The condition's value names the app to launch, not packageName. An installed package
        // with no launcher activity gives null.
        if (packageTask != null && ConditionChecker.matches(packageTask.conditionType, packageTask.conditionValue, context)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageTask.conditionValue);
        } else if (!TextUtils.isEmpty(task.getFilePath())) {
            Uri uri = Uri.fromFile(new File(task.getFilePath()));
            // The type comes from the file's extension. When nothing matches it is null, and the
            // resolve check below decides whether any app can open the file.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                intent = null;
            }
        }
        if (intent != null && newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Hands on a silent task whose download has finished.
     */
    public static void processTask(Context context, DownloadTask task) {
        if (task.isPackage() && task.needsAutoInstall()) {
            installApk(context, task.getFilePath());
        } else {
            Logger.info();
        }
    }
}
