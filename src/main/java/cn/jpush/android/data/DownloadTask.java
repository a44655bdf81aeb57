/*
 * A serializable record of one download that travels in intent extras. Its identity is the message
 * id alone, so copies compare and hash alike and can find or remove the queued original.
 */
package cn.jpush.android.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A file that a push asks DownloadService to download.
 */
public class DownloadTask implements Serializable {
    public String messageId;
    public String title;
    public String url;
    public String action;
    public int downloadStatus;
    public boolean ready;
    public boolean skipDownload;
    public boolean needReport;
    public boolean silent;
    // set by TaskRunner once the file is saved
    public String filePath = "";

    public boolean isSilent() {
        return silent;
    }

    public boolean isPackage() {
        return this instanceof PackageDownloadTask;
    }

    public boolean isFileTask() {
        return !isPackage();
    }

    /**
     * Plain tasks never install; PackageDownloadTask overrides this with its installOnFinish flag.
     */
    public boolean needsAutoInstall() {
        return false;
    }

    public String getFilePath() {
        return filePath;
    }

    // a task that comes back through an intent is a copy: the queue knows it by its message id
    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadTask && TextUtils.equals(messageId, ((DownloadTask) o).messageId);
    }

    @Override
    public int hashCode() {
        // Hashes the same text that equals compares; a null id becomes "null", so two tasks with
        // null ids are equal and hash alike.
        return String.valueOf(messageId).hashCode();
    }
}
