/*
 * Turns the callbacks of one running download into notifications and state changes on the task
 * held by its DownloadService. onProgress passes progress to the service unless the listener is
 * silent. onStop cancels the task's notification, reports failures, marks the task stopped and
 * calls doOnTaskStop. onFinish stores the downloaded path on the task according to its kind, picks
 * a notification code and ends with doOnTaskFinish. All three read and write the shared
 * service.task, and taskId serves as both the notification id and the handler message code.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.DownloadNotification;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.helpers.DownloadHelper;
import cn.jpush.android.helpers.NotificationHelper;
import cn.jpush.android.util.DownloadUtil;
import cn.jpush.android.util.Logger;

/**
 * DownloadService 之下载监听
 */
final class DownloadListener implements DownloadTask {

    /**
     * Filled once when the class loads; onProgress joins entries 0, 2 and 1 around the numbers it
     * logs.
     */
    private static final String[] strings;

    static {
        strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
    }

    // 按下标循环与密钥异或还原字符串
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key cycles with period five, so position 5 reuses the key of position 0; XOR is
            // its own inverse, so decoding a result again gives back the input.
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    final DownloadService service;
    /**
     * When true, progress is only logged and the service's progress display is left unchanged.
     */
    final boolean silent;
    final int taskId;

    DownloadListener(final DownloadService service, final boolean silent, final int taskId) {
        this.service = service;
        this.silent = silent;
        this.taskId = taskId;
    }

    @Override
    public final void onStop(final int result) {
        // Runs on both success and failure, so the notification with this id is removed before any
        // result notification is posted.
        this.service.notificationManager.cancel(this.taskId);

        // A failure posts two notifications: code 1011 first, then code 1022 with text built from
        // the service and the app name.
        if (DownloadResult.isFailure(result)) {
            this.service.task.errored = true;
            NotificationHelper.notify(this.service.task.context, 1011, this.service);

            String appName = "";
            // The cast throws for tasks that are not a DownloadNotification; the exception is
            // swallowed and appName stays empty.
            try {
                final DownloadNotification notification = (DownloadNotification) this.service.task;
                appName = notification.title;
            } catch (final Exception e) {
            }

            // 显示失败消息
            NotificationHelper.notify(this.service.task.context,
                    1022, DownloadUtil.buildText(this.service, appName),
                    this.service);
        }

        // Set before doOnTaskStop so the service sees the task as stopped when it handles the
        // event.
        this.service.task.stopped = true;

        // 通知 task 完成事件
        this.service.doOnTaskStop(this.taskId, this.service.task, result);
    }

    @Override
    public final void onProgress(final long current, final long total) {

        final StringBuilder builder = new StringBuilder(
                DownloadListener.strings[0]);
        // Float division keeps the fraction before it is truncated: current 512 of total 2048
        // gives 0.25 * 100, so 25 is logged.
        builder.append((int) (current / (float) total * 100)).append(
                DownloadListener.strings[2]).append(current).append(
                DownloadListener.strings[1]).append(total);
        Logger.d();

        if (!this.silent) {
            this.service.updateProgress(this.service.task, this.taskId, current, total);
        }
    }

    @Override
    public final void onFinish(final String absolutePath, final boolean interrupted) {
        // Marked finished and removed from runningTasks before any notification is posted for it.
        this.service.task.finished = true;
        DownloadService.runningTasks.remove(this.service.task);

        // Default code 1001; a notification task whose install call returns true uses 1003, a push
        // message uses 1004, and an interrupted download uses 1013 whatever the kind.
        int notifyId = 1001;

        if (this.service.task.isNotification()) {
            final DownloadNotification notification = (DownloadNotification) this.service.task;

            notification.filePath = absolutePath;

            // Cleared on each finish so it is true only when this call's install request returned
            // true.
            notification.installPending = false;
            if (DownloadHelper.install(
                    notification.apkName,
                    notification.apkVersion,
                    this.service)) {
                notifyId = 1003;
                notification.installPending = true;
            }

        } else if (this.service.task.isPushMessage()) {
            ((PushMessage) this.service.task).contentUrl = absolutePath;

            notifyId = 1004;

        } else if (this.service.task.isCustom()) {
            // Custom tasks keep the downloaded path in their message field.
            this.service.task.message = absolutePath;
        }

        if (interrupted) {
            notifyId = 1013;
        }
        NotificationHelper.notify(this.service.task.context, notifyId, this.service);

        // 并非自定义下载
        if (!this.service.task.isCustom()) {
            // What equals taskId, so the service's handler receives a message for this task 500 ms
            // later; custom downloads get none.
            this.service.handler.sendEmptyMessageDelayed(this.taskId,
                    500L);
        }

        this.service.task.stopped = true;
        this.service.doOnTaskFinish(this.service.task);
    }
}
