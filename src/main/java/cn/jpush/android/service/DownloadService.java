/*
 * Runs one download per Intent on the IntentService worker thread. It reads the task, picks the
 * target file, streams the HTTP body into it, and reports each chunk and the outcome to a
 * DownloadListener that is built with this service. updateProgress, doOnTaskStop and
 * doOnTaskFinish are package-private and are not called from this class itself. They post progress
 * and broadcast the ended task inside the app. runningTasks holds each task from the start of
 * handling until its end broadcast.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.DownloadEntity;
import cn.jpush.android.data.DownloadNotification;
import cn.jpush.android.helpers.DownloadHelper;
import cn.jpush.android.helpers.NotificationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载服务：逐个执行 Intent 中的下载任务。
 */
public final class DownloadService extends IntentService {

    public static final String EXTRA_TASK = "task";
    public static final String EXTRA_SILENT = "silent";
    public static final String EXTRA_RESULT = "result";
    public static final String ACTION_STOP = DownloadService.class.getName() + ".STOP";
    public static final String ACTION_FINISH = DownloadService.class.getName() + ".FINISH";

    /**
     * Static, so every instance shares it. A task is added when handling starts and removed when
     * its end is broadcast.
     */
    static final List<DownloadEntity> runningTasks = new ArrayList<>();
    /**
     * Counts tasks handled in this process. The value after incrementing is the task's id and, for
     * downloads that are not APKs, part of the file name.
     */
    private static int lastTaskId;

    /**
     * The task of the Intent being handled. IntentService handles one Intent at a time, so this is
     * replaced for each new Intent.
     */
    DownloadEntity task;
    NotificationManager notificationManager;
    // 取消 id 为 what 的通知
    final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        this.notificationManager.cancel(msg.what);
        return true;
    });

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the handler or updateProgress use it; onCreate runs before
        // onHandleIntent.
        this.notificationManager = this.getSystemService(NotificationManager.class);
        // The channel must exist before this service posts any notification.
        NotificationHelper.createChannel(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The extra must hold a DownloadEntity. If it is missing, the result is null and the next
        // line throws.
        this.task = (DownloadEntity) intent.getSerializableExtra(DownloadService.EXTRA_TASK);
        // context is transient, so it is null after deserialization and must be set to this
        // service.
        this.task.context = this;
        DownloadService.runningTasks.add(this.task);
        // Pre-increment, so the first task in a process gets 1 and its file is download_1.
        final int taskId = ++DownloadService.lastTaskId;
        final DownloadListener listener = new DownloadListener(this,
                intent.getBooleanExtra(DownloadService.EXTRA_SILENT, false), taskId);
        final File file;
        // APK tasks go to the shared APK path so that install can find them. Every other task,
        // including push messages, gets a numbered file.
        if (this.task.isNotification()) {
            final DownloadNotification notification = (DownloadNotification) this.task;
            file = DownloadHelper.apkFile(this, notification.apkName, notification.apkVersion);
        } else {
            file = new File(this.getFilesDir(), "download_" + taskId);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.task.url).openConnection();
            // Any status of 400 or above stops the task with SERVER_ERROR before the body is read.
            if (connection.getResponseCode() >= 400) {
                listener.onStop(DownloadResult.SERVER_ERROR);
                return;
            }
            // -1 when the server sends no length. The progress bar then stays indeterminate and
            // the short-read check is skipped.
            final long total = connection.getContentLengthLong();
            long current = 0;
            // Both streams are closed before onFinish runs, so the file is complete when the
            // listener sees it.
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    current += count;
                    // Called after every chunk of up to 8192 bytes.
                    listener.onProgress(current, total);
                }
            }
            // 数据少于服务器声明的长度则为中断
            listener.onFinish(file.getAbsolutePath(), total > 0 && current < total);
        } catch (final FileNotFoundException e) {
            // Caught before its superclass IOException. FileOutputStream throws this type when the
            // target file cannot be opened.
            listener.onStop(DownloadResult.FILE_ERROR);
        } catch (final IOException e) {
            // Other I/O failures, such as a refused connection, count as network errors.
            listener.onStop(DownloadResult.NETWORK_ERROR);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early SERVER_ERROR return.
                connection.disconnect();
            }
        }
    }

    // 以 id 显示下载进度
    void updateProgress(final DownloadEntity task, final int id, final long current,
            final long total) {
        // The percentage is current times 100 divided by total in long arithmetic, so 4096 of 8192
        // gives 50. With no known total the bar is indeterminate and set to 0.
        this.notificationManager.notify(id, NotificationHelper.builder(this)
                .setContentText(task.url).setOngoing(true)
                .setProgress(100, total > 0 ? (int) (current * 100 / total) : 0, total <= 0)
                .build());
    }

    void doOnTaskStop(final int id, final DownloadEntity task, final int result) {
        // The DownloadResult code travels in EXTRA_RESULT.
        this.sendTaskBroadcast(new Intent(DownloadService.ACTION_STOP)
                .putExtra(DownloadService.EXTRA_RESULT, result), task);
    }

    void doOnTaskFinish(final DownloadEntity task) {
        this.sendTaskBroadcast(new Intent(DownloadService.ACTION_FINISH), task);
    }

    // 任务结束：移出运行列表并在应用内广播
    private void sendTaskBroadcast(final Intent intent, final DownloadEntity task) {
        // Removal happens before sending, so the ended task is no longer in runningTasks by the
        // time the broadcast goes out.
        DownloadService.runningTasks.remove(task);
        // setPackage limits delivery to this app. The task goes along as a Serializable extra
        // carrying its final flags.
        this.sendBroadcast(intent.setPackage(this.getPackageName())
                .putExtra(DownloadService.EXTRA_TASK, task));
    }
}
