/*
 * Only the installed-package type can ever match; it holds when the package manager finds the
 * named package, and any other type is always false.
 */
package cn.jpush.android.data;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether a package task's condition holds on this device.
 */
public class ConditionChecker {
    // the package named by the value is installed
    public static final int PACKAGE_INSTALLED = 1;

    public static boolean matches(int type, String value, Context context) {
        if (type != PACKAGE_INSTALLED) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(value, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
