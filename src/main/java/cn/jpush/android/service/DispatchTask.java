/*
 * Binds a scheduler to a context so that the scheduler's dispatch of due notifications can be
 * queued as a Runnable; run does nothing beyond that one call.
 */
package cn.jpush.android.service;

import android.content.Context;

/**
 * 在调度器的线程上发送到期的通知。
 */
final class DispatchTask implements Runnable {

    private final LocalNotificationScheduler scheduler;
    private final Context context;

    DispatchTask(final LocalNotificationScheduler scheduler, final Context context) {
        this.scheduler = scheduler;
        this.context = context;
    }

    @Override
    public void run() {
        this.scheduler.dispatchPending(this.context);
    }
}
