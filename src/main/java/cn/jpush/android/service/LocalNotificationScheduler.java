/*
 * Stores local notifications in a NotificationDatabase and delivers them as ordered broadcasts
 * scoped to the app's package. scheduleNotification inserts or updates a row and, when the row is
 * due within five minutes, posts a ScheduleTask on a main-thread handler; rescheduleUpcoming posts
 * tasks again for rows due inside that window. dispatchPending broadcasts the rows the pending
 * query returns and rewrites each with zeroed flags; resetNotification rewrites one row's flags
 * and syncDatabase purges. The database handle and one reusable NotificationRecord are static and
 * shared, and every method that uses them is synchronized on the single instance from getInstance.
 * submitTask hands work to a single-thread executor.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.NotificationDatabase;
import cn.jpush.android.data.NotificationRecord;
import cn.jpush.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 调度本地通知。
 */
public final class LocalNotificationScheduler {

    /**
     * Fourteen entries decoded at class load; by their use they serve as log tags, log text, the
     * broadcast action, extra keys and the permission suffix.
     */
    private static final String[] strings;

    static {
        strings = new String[14];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }
    }

    // 按下标循环与密钥异或还原字符串
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // Same position-cycled XOR as in the download listener, with a different set of five
            // keys.
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Created by the first method that needs it, from that call's context, then shared by all
     * later calls.
     */
    static NotificationDatabase database;
    /**
     * One mutable record that readRecord overwrites on every read, so its values must be used
     * before the next read.
     */
    static NotificationRecord record;
    /**
     * A single worker thread, so submitted DispatchTasks run one at a time in submission order.
     */
    private static ExecutorService executor;

    /**
     * Guards only the lazy creation of the instance.
     */
    private static Object lock;

    private static LocalNotificationScheduler instance;

    static {
        executor = Executors.newSingleThreadExecutor();
        record = new NotificationRecord();

        LocalNotificationScheduler.lock = new Object();

    }

    private Handler handler;
    Context context;
    String packageName;

    private LocalNotificationScheduler(final Context context) {
        Logger.d();
        // Bound to the main looper, so posted ScheduleTasks run on the main thread whichever
        // thread scheduled them.
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.packageName = this.context.getPackageName();
    }

    /**
     * 获取调度器实例。
     * 
     * @param context
     *            the context
     * @return instance of LocalNotificationScheduler
     */
    public static LocalNotificationScheduler getInstance(final Context context) {
        Logger.d();
        // Only the first call's context is kept; later calls get the same instance and their
        // context is not stored.
        synchronized (LocalNotificationScheduler.lock) {
            if (LocalNotificationScheduler.instance == null) {
                LocalNotificationScheduler.instance = new LocalNotificationScheduler(
                        context);
            }
        }
        return LocalNotificationScheduler.instance;
    }

    private synchronized void scheduleTask(final long notificationId, final long delay) {
        Logger.d();
        // Negative ids are logged as errors and never posted.
        if (notificationId < 0) {
            Logger.e();
            return;
        }

        if (this.handler != null) {
            final ScheduleTask task = new ScheduleTask(this,
                    notificationId);
            // A broadcast time already past gives a negative delay, for example -2000 ms, and the
            // task is posted at once; a positive delay, such as 90000, is passed to postDelayed in
            // milliseconds.
            if (delay <= 0) {
                Logger.d();
                this.handler.post(task);
            } else {
                final StringBuilder builder = new StringBuilder(
                        LocalNotificationScheduler.strings[4]);
                builder.append(delay);
                Logger.d();
                this.handler.postDelayed(task, delay);
            }
        }
    }

    final void broadcastNotification(
            final Context context, final String title,
            final String topic,
            final String message) {
        Logger.d();

        // The broadcast carries the message, topic and title as extras plus the integer 1, uses
        // the topic as category, and is sent ordered so only receivers holding the permission
        // named by the topic plus a fixed suffix get it.
        final Intent intent = new Intent(LocalNotificationScheduler.strings[12]);
        intent.putExtra(LocalNotificationScheduler.strings[10], message);
        intent.putExtra(LocalNotificationScheduler.strings[11], topic);
        intent.putExtra(LocalNotificationScheduler.strings[9], title);
        intent.putExtra(LocalNotificationScheduler.strings[7], 1);
        intent.addCategory(topic);
        context.sendOrderedBroadcast(intent, topic
                + LocalNotificationScheduler.strings[8]);
        Logger.d();
    }

    final synchronized void dispatchPending(final Context context) {
        Logger.d();

        Cursor cursor = null;
        try {
            if (LocalNotificationScheduler.database == null) {
                LocalNotificationScheduler.database = new NotificationDatabase(
                        context);
            }

            LocalNotificationScheduler.database
                    .open(true);

            // Rows are selected by the pending query against the current time in milliseconds.
            final long when = System.currentTimeMillis();
            cursor = LocalNotificationScheduler.database
                    .queryPending(
                            1, when);

            // An empty cursor makes moveToFirst return false, so nothing is broadcast.
            if (cursor.moveToFirst()) {
                do {
                    LocalNotificationScheduler.database
                            .readRecord(cursor,
                                    LocalNotificationScheduler.record);

                    // The record's content goes in the title slot, the package name is the topic,
                    // and the message extra is empty.
                    this.broadcastNotification(context,
                            LocalNotificationScheduler.record.getContent(),
                            this.packageName, "");

                    // 记录下本次调度
                    LocalNotificationScheduler.database.update(
                            LocalNotificationScheduler.record.getId(),
                            0,
                            0,
                            0,
                            LocalNotificationScheduler.record.getContent(),
                            LocalNotificationScheduler.record.getBroadcastTime(),
                            LocalNotificationScheduler.record.getAddTime());
                } while (cursor.moveToNext());
            }
            // Closed only on the normal path; on an exception the error is logged and only the
            // cursor is closed in finally.
            LocalNotificationScheduler.database.close();
        } catch (final Exception e) {
            Logger.w(LocalNotificationScheduler.strings[0],
                    LocalNotificationScheduler.strings[13]
                            + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final synchronized boolean resetNotification(
            final Context context,
            final long nid) {
        Logger.d(LocalNotificationScheduler.strings[0],
                LocalNotificationScheduler.strings[1]);

        if (LocalNotificationScheduler.database == null) {
            LocalNotificationScheduler.database = new NotificationDatabase(
                    context);
        }

        Cursor cursor = null;
        try {
            LocalNotificationScheduler.database
                    .open(true);

            cursor = LocalNotificationScheduler.database.queryById(
                    nid,
                    0);
            // readRecord fills the shared record from the cursor for row nid.
            LocalNotificationScheduler.database
                    .readRecord(cursor,
                            LocalNotificationScheduler.record);

            // Only a positive status is rewritten, with flags 0, 1, 0 and the stored content and
            // times kept; the method still returns true when nothing changed, and false on any
            // exception.
            if (LocalNotificationScheduler.record.getStatus() > 0) {
                final StringBuilder builder = new StringBuilder(
                        LocalNotificationScheduler.strings[2]);
                builder.append(LocalNotificationScheduler.record.getStatus());
                Logger.d();
                LocalNotificationScheduler.database.update(nid,
                        0, 1, 0,
                        LocalNotificationScheduler.record.getContent(),
                        LocalNotificationScheduler.record.getBroadcastTime(),
                        LocalNotificationScheduler.record.getAddTime());
            }

            LocalNotificationScheduler.database.close();

            return true;
        } catch (final Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final synchronized boolean scheduleNotification(
            final Context context,
            final JPushLocalNotification notification) {
        Logger.d(LocalNotificationScheduler.strings[0],
                LocalNotificationScheduler.strings[5]);
        final long when = System.currentTimeMillis();
        // Negative when the requested broadcast time is already past.
        final long delay = notification.getBroadcastTime() - when;

        // A stopped push service is only logged; the notification is still stored and scheduled.
        if (ServiceInterface.isPushStopped(context)) {
            Logger.d();
        }

        if (LocalNotificationScheduler.database == null) {
            LocalNotificationScheduler.database = new NotificationDatabase(
                    context);
        }

        Cursor cursor = null;
        try {
            LocalNotificationScheduler.database
                    .open(true);

            cursor = LocalNotificationScheduler.database.queryById(
                    notification.getNotificationId(), 0);
            LocalNotificationScheduler.database
                    .readRecord(cursor,
                            LocalNotificationScheduler.record);

            // If the record read back does not carry this id, a new row is inserted; otherwise the
            // existing row is overwritten, in both cases with flag 1, the JSON form, the broadcast
            // time and now as the add time.
            if (LocalNotificationScheduler.record.getId() != notification
                    .getNotificationId()) {
                LocalNotificationScheduler.database.insert(
                        notification.getNotificationId(), 1,
                        0, 0,
                        notification.toJSON(),
                        notification.getBroadcastTime(), when);
            } else {
                LocalNotificationScheduler.database.update(
                        notification.getNotificationId(), 1,
                        0, 0,
                        notification.toJSON(),
                        notification.getBroadcastTime(), when);
            }
            LocalNotificationScheduler.database.close();
        } catch (final Exception e) {
            // A database failure returns false before any handler task is posted.
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 对于短时间的直接采用定时器的调度
        if (delay < 5 * 60 * 1000) {
            // The window is 5 * 60 * 1000 = 300000 ms: a notification due in 120000 ms is posted
            // now, one due in 600000 ms is only stored and left for a later rescheduleUpcoming.
            this.scheduleTask(
                    notification.getNotificationId(), delay);
        }

        return true;
    }

    public final synchronized void syncDatabase(final Context context) {
        Logger.d(LocalNotificationScheduler.strings[0],
                LocalNotificationScheduler.strings[6]);

        if (LocalNotificationScheduler.database == null) {
            LocalNotificationScheduler.database = new NotificationDatabase(
                    context);
        }

        LocalNotificationScheduler.database
                .open(true);

        // purge reports whether anything was removed; only that case is logged.
        if (LocalNotificationScheduler.database.purge()) {
            Logger.d();
        }

        LocalNotificationScheduler.database.close();
    }

    /**
     * 重新调度即将发生的通知。
     * 
     * @param context
     *            the context
     */
    public final synchronized void rescheduleUpcoming(
            final Context context) {
        Logger.d();
        try {
            if (LocalNotificationScheduler.database == null) {
                LocalNotificationScheduler.database = new NotificationDatabase(
                        context);
            }

            Cursor cursor = null;
            try {
                LocalNotificationScheduler.database
                        .open(false);

                final long when = System.currentTimeMillis();
                // Selects rows due between now and 300000 ms ahead, the same window
                // scheduleNotification posts directly.
                cursor = LocalNotificationScheduler.database
                        .queryUpcoming(when, 5 * 60 * 1000L);

                if (cursor.moveToFirst()) {
                    do {
                        LocalNotificationScheduler.database
                                .readRecord(cursor,
                                        LocalNotificationScheduler.record);
                        // Each row's delay is measured from the single timestamp taken before the
                        // query, so a row already past posts immediately.
                        final long delay = LocalNotificationScheduler.record
                                .getBroadcastTime() - when;
                        this.scheduleTask(LocalNotificationScheduler.record
                                .getId(), delay);
                    } while (cursor.moveToNext());
                }
                LocalNotificationScheduler.database.close();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (final Exception e) {
            // Any failure, from creating the database onward, is logged and swallowed, so callers
            // see no error.
            final StringBuilder builder = new StringBuilder(
                    LocalNotificationScheduler.strings[3]);
            builder.append(e);
            Logger.d();
            e.printStackTrace();
        }
    }

    /**
     * Not synchronized and returns at once; the DispatchTask runs later on the executor thread
     * with this instance and the given context.
     */
    public final void submitTask(final Context context) {
        Logger.d();
        LocalNotificationScheduler.executor.execute(new DispatchTask(
                this, context));
    }
}
