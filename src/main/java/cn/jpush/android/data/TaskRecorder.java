/*
 * Writes a JSON object of packageName and extraInfo into the private "download_tasks" preferences
 * under the message id, so a later record for the same id replaces it; commit writes it before
 * returning.
 */
package cn.jpush.android.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the package name and extra info of each downloaded package under its task's message id.
 */
public class TaskRecorder {
    public static void record(Context context, DownloadTask task, String packageName, String extraInfo) {
        try {
            String value = new JSONObject().put("packageName", packageName).put("extraInfo", extraInfo).toString();
            context.getSharedPreferences("download_tasks", Context.MODE_PRIVATE).edit().putString(task.messageId, value).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
