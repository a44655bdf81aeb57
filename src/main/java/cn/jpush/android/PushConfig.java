package cn.jpush.android;

import android.content.Context;

/**
 * Set by ServiceInterface when it is first called.
 */
public class PushConfig {
    // the icon of the custom progress layout
    public static int iconResId;
    // the application context whose resources NotificationBuilder looks names up in
    public static Context context;
}
