/*
 * A download task for an APK, whose name and version fix where the file is saved and installed
 * from.
 */
package cn.jpush.android.data;

/**
 * 下载并安装 APK 的通知。
 */
public final class DownloadNotification extends DownloadEntity {

    public String title;
    public String apkName;
    public String apkVersion;
    public String filePath;
    public boolean installPending;
}
