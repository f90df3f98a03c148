/*
 * Checks the local-notification scheduler against its SQLite table under Robolectric: scheduling,
 * replacing and resetting notifications, purging, and arming timers for rows already stored. Tests
 * sleep in real time and idle the main looper so timers fire. They then count the app's broadcasts
 * and read the status or reset columns straight through NotificationDatabase.
 */
package cn.jpush.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.NotificationDatabase;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class LocalNotificationSchedulerTest {

    private Application app;
    private LocalNotificationScheduler scheduler;

    @Before
    public void setUp() {
        this.app = RuntimeEnvironment.getApplication();
        // The static database field is cleared so that each test's scheduler starts without a
        // handle from an earlier test.
        LocalNotificationScheduler.database = null;
        this.scheduler = LocalNotificationScheduler.getInstance(this.app);
    }

    private JPushLocalNotification notification(final long id, final long time) {
        final JPushLocalNotification notification = new JPushLocalNotification();
        notification.setNotificationId(id);
        notification.setBroadcastTime(time);
        return notification;
    }

    // 等到发出 count 个广播，并等调度器处理完
    private List<Intent> awaitBroadcasts(final int count) throws InterruptedException {
        final List<Intent> intents = shadowOf(this.app).getBroadcastIntents();
        // Polls every 10 ms for at most about 2 seconds. It re-reads the size of the same list, so
        // it relies on that list growing as broadcasts arrive.
        for (int i = 0; i < 200 && intents.size() < count; i++) {
            Thread.sleep(10);
        }
        synchronized (this.scheduler) {
            return intents;
        }
    }

    // 如同重启前已存入的待发送通知
    private void store(final long id, final long time) {
        final NotificationDatabase database = new NotificationDatabase(this.app);
        database.open(true);
        // Status 1 (pending), reset 0, type 0, with the add time equal to the broadcast time; the
        // row is written without going through the scheduler.
        database.insert(id, 1, 0, 0, this.notification(id, time).toJSON(), time, time);
        database.close();
    }

    private int[] column(final String name, final long... ids) {
        final NotificationDatabase database = new NotificationDatabase(this.app);
        database.open(false);
        final int[] values = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            try (Cursor cursor = database.queryById(ids[i], 0)) {
                // -1 marks an id that has no row of type 0, e.g. one removed by purge. The column
                // is found by name, not by position.
                values[i] = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(name)) : -1;
            }
        }
        database.close();
        return values;
    }

    @Test
    public void scheduledNotificationIsBroadcastAtItsTimeAndMarkedDone() throws Exception {
        final long now = System.currentTimeMillis();
        // Id 1 is scheduled twice: the second call, due in 100 ms, replaces the ten-minute one. Id
        // 2 stays ten minutes away.
        this.scheduler.scheduleNotification(this.app, this.notification(1, now + 10 * 60 * 1000));
        this.scheduler.scheduleNotification(this.app, this.notification(1, now + 100));
        this.scheduler.scheduleNotification(this.app, this.notification(2, now + 10 * 60 * 1000));
        // The real-time sleep lets the 100 ms delay pass, and idling the main looper by 150 ms
        // fires timers posted there.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        final List<Intent> intents = this.awaitBroadcasts(1);
        // Exactly one broadcast, because only id 1 has come due.
        assertEquals(1, intents.size());
        // The broadcast carries the app's package name as a category.
        assertTrue(intents.get(0).hasCategory(this.app.getPackageName()));
        // Status 0 (done) for id 1 and 1 (pending) for id 2.
        assertArrayEquals(new int[] {0, 1}, this.column("status", 1, 2));
    }

    @Test
    public void resetNotificationIsNotBroadcast() throws Exception {
        final long now = System.currentTimeMillis();
        this.scheduler.scheduleNotification(this.app, this.notification(3, now));
        this.scheduler.scheduleNotification(this.app, this.notification(4, now));
        assertTrue(this.scheduler.resetNotification(this.app, 3));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, this.awaitBroadcasts(1).size());
        // Reset is 1 for id 3 and 0 for id 4, and only one broadcast is expected.
        assertArrayEquals(new int[] {1, 0}, this.column("reset", 3, 4));
    }

    @Test
    public void syncDatabasePurgesRowsNoLongerPending() {
        final long later = System.currentTimeMillis() + 10 * 60 * 1000;
        this.scheduler.scheduleNotification(this.app, this.notification(5, later));
        this.scheduler.scheduleNotification(this.app, this.notification(6, later));
        this.scheduler.resetNotification(this.app, 5);
        this.scheduler.syncDatabase(this.app);
        // syncDatabase must remove the reset row for id 5 and keep the pending row for id 6.
        assertArrayEquals(new int[] {-1, 1}, this.column("status", 5, 6));
    }

    @Test
    public void rescheduleUpcomingArmsTimersOfRowsDueWithinFiveMinutes() throws Exception {
        final long now = System.currentTimeMillis();
        // The rows are written directly, so only rescheduleUpcoming can arm timers for them.
        this.store(7, now + 100);
        this.store(8, now + 10 * 60 * 1000);
        // Row 7 is due within the five-minute window; row 8, ten minutes out, is not.
        this.scheduler.rescheduleUpcoming(this.app);
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        assertEquals(1, this.awaitBroadcasts(1).size());
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is left queued on the main looper, so row 8 got no timer.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertArrayEquals(new int[] {0, 1}, this.column("status", 7, 8));
    }

    @Test
    public void submitTaskBroadcastsEveryDueNotification() throws Exception {
        final long now = System.currentTimeMillis();
        // Two rows are already overdue and one is ten minutes out. submitTask is called directly,
        // without any timer.
        this.store(9, now - 1000);
        this.store(10, now - 1000);
        this.store(11, now + 10 * 60 * 1000);
        this.scheduler.submitTask(this.app);

        assertEquals(2, this.awaitBroadcasts(2).size());
        // Both overdue rows are marked done, and the future row stays pending.
        assertArrayEquals(new int[] {0, 0, 1}, this.column("status", 9, 10, 11));
    }
}
