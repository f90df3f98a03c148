/*
 * Builds the failure text for a download notice, naming the given app or, when no name is given,
 * this app's own label.
 */
package cn.jpush.android.util;

import android.app.Service;

/**
 * 下载相关的文字。
 */
public final class DownloadUtil {

    private DownloadUtil() {
    }

    // 下载失败的消息；名称为空时用应用自己的名称
    public static String buildText(final Service service, final String appName) {
        // Both null and empty names fall back; "Game" gives "Game 下载失败".
        final CharSequence name = appName == null || appName.isEmpty()
                ? service.getApplicationInfo().loadLabel(service.getPackageManager())
                : appName;
        return name + " 下载失败";
    }
}
