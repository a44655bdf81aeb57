/*
 * A Handler that shows a short toast only for message code 0; it ignores every other code.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Tells the user, on the main thread, why a download can't start.
 */
class ProgressHelper extends Handler {
    private final Context context;

    /**
     * Only the context is kept, for the toast; the service argument is not used.
     */
    ProgressHelper(DownloadService service, Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            Toast.makeText(context, "存储卡不可用，无法下载", Toast.LENGTH_SHORT).show();
        }
    }
}
