/*
 * Decides where a downloaded APK lives and hands that file to the system installer. The download
 * service writes APKs to the same path, so the name and version must match between saving and
 * installing.
 */
package cn.jpush.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 下载的 APK 的保存与安装。
 */
public final class DownloadHelper {

    private DownloadHelper() {
    }

    // 该名称与版本的 APK 的保存位置
    public static File apkFile(final Context context, final String apkName,
            final String apkVersion) {
        // The app's private files directory with the name and version joined, e.g. "app" and "1.0"
        // give app_1.0.apk.
        return new File(context.getFilesDir(), apkName + "_" + apkVersion + ".apk");
    }

    // 启动系统安装程序；没有该文件时返回 false
    public static boolean install(final String apkName, final String apkVersion,
            final Context context) {
        final File file = DownloadHelper.apkFile(context, apkName, apkVersion);
        // A directory or a missing path both return false, and no activity is started.
        if (!file.isFile()) {
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Needed because the context may be a service rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
