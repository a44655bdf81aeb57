/*
 * The whole download runs inside the constructor. download checks the network, opens the target
 * file and streams the HTTP body into it while it reports progress. It returns a result code,
 * which the constructor hands to callback.onFinished. The task's filePath is set only on success,
 * and DeviceUtil reads that path later.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import cn.jpush.android.data.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a task's url on the calling thread into the app's external storage and reports the
 * progress and the result to its callback. Results: 0 success, 1 no network, 2 the download
 * failed, 3 the file can't be saved.
 */
class TaskRunner {
    TaskRunner(DownloadService service, DownloadTask task, Bundle extras, TaskCallback callback, int timeout) {
        callback.onFinished(task, download(service, task, callback, timeout));
    }

    /**
     * No network (1) and a failed download (2) are worth retrying; a file that can't be saved (3)
     * is not.
     */
    static boolean isRetryable(int result) {
        return result == 1 || result == 2;
    }

    private static int download(DownloadService service, DownloadTask task, TaskCallback callback, int timeout) {
        NetworkInfo network = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return 1;
        }
        // The file sits in the app's external files dir and is named by message id: a package task
        // with id "7" becomes 7.apk, and a file task gets no extension.
        File file = new File(service.getExternalFilesDir(null), task.messageId + (task.isPackage() ? ".apk" : ""));
        OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            return 3;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Any status other than 200 counts as a failed download (2), and no body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return 2;
            }
            // getContentLength gives -1 when the length is unknown. Then step stays 0, so progress
            // is reported only once, on the first chunk.
            long total = connection.getContentLength();
            long progress = 0;
            int percent = -1;
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                progress += len;
                // once per percent: the progress notification shows no finer step
                int step = total > 0 ? (int) (progress * 100 / total) : 0;
                // Example: with total 20000 and every read filling the 8192-byte buffer, the steps
                // are 40, 81 and 100, so progress is reported three times. Because percent starts
                // at -1, the first chunk always reports.
                if (step != percent) {
                    percent = step;
                    callback.onProgress(task, progress, total);
                }
            }
            in.close();
        } catch (IOException e) {
            return 2;
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                return 3;
            }
        }
        task.filePath = file.getPath();
        return 0;
    }
}
