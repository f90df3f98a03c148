/*
 * Builds and posts the download service's notifications on one low-importance channel.
 * createChannel has to run before anything is posted; the service calls it in onCreate. notify
 * with only a code maps the code to a text and posts it with the code as the notification id, so a
 * later notice with the same code replaces the earlier one.
 */
package cn.jpush.android.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

/**
 * 下载服务的通知。
 */
public final class NotificationHelper {

    private static final String CHANNEL = "download";

    private NotificationHelper() {
    }

    // 建立通知渠道，服务创建时调用一次
    public static void createChannel(final Context context) {
        // Calling this again with an existing channel id does not fail, so every service start can
        // repeat it.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(NotificationHelper.CHANNEL, "下载",
                        NotificationManager.IMPORTANCE_LOW));
    }

    public static Notification.Builder builder(final Context context) {
        // The title is the app's label and the icon is a system download-done icon; callers add
        // the text, progress and ongoing state.
        return new Notification.Builder(context, NotificationHelper.CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getApplicationInfo().loadLabel(
                        context.getPackageManager()));
    }

    public static void notify(final Context context, final int code, final Service service) {
        // Any code not listed here, such as 1011, gets the generic failure text.
        final String text = code == 1001 ? "下载完成"
                : code == 1003 ? "下载完成，等待安装"
                : code == 1004 ? "消息内容已下载"
                : code == 1013 ? "下载未完成" : "下载失败";
        NotificationHelper.notify(context, code, text, service);
    }

    // 以 code 为 id 显示关于服务任务的通知
    public static void notify(final Context context, final int code, final String text,
            final Service service) {
        // Posted through the service's manager but built with the given context; reusing a code
        // replaces the earlier notice instead of adding another.
        service.getSystemService(NotificationManager.class).notify(code,
                NotificationHelper.builder(context).setContentText(text).build());
    }
}
