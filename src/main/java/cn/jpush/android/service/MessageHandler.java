/*
 * Keeps no reference to its service and overrides no message handling.
 */
package cn.jpush.android.service;

import android.os.Handler;

/**
 * DownloadService's handler on the main thread; it sends it no message yet.
 */
class MessageHandler extends Handler {
    MessageHandler(DownloadService service) {
    }
}
