/*
 * Runnable tied to one notification id. run passes the scheduler's own context to submitTask,
 * which broadcasts every due notification, as the scheduler tests show.
 */
package cn.jpush.android.service;

/**
 * 到发送时间时由调度器的 handler 执行。
 */
final class ScheduleTask implements Runnable {

    private final LocalNotificationScheduler scheduler;
    private final long notificationId;

    ScheduleTask(final LocalNotificationScheduler scheduler, final long notificationId) {
        this.scheduler = scheduler;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        this.scheduler.submitTask(this.scheduler.context);
    }
}
