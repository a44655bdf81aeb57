/*
 * Being this subclass is what makes isPackage true, and installOnFinish alone decides
 * needsAutoInstall.
 */
package cn.jpush.android.data;

/**
 * A download of an application package.
 */
public class PackageDownloadTask extends DownloadTask {
    public String packageName;
    public boolean hasExtraInfo;
    public String extraInfo;
    public int conditionType;
    public String conditionValue;
    public boolean notifyOnFinish;
    public boolean installOnFinish;

    @Override
    public boolean needsAutoInstall() {
        return installOnFinish;
    }
}
