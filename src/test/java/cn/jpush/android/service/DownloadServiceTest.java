/*
 * Drives DownloadService under Robolectric against a local HTTP server and checks, for each kind
 * of task, the saved file, the end broadcast and the notifications left. Each test builds a task
 * and runs it through download, which calls onHandleIntent directly. The test then inspects the
 * shadow broadcast list, the started activities and the shadow notification manager. The server
 * returns the same body for every path except the 404 case and the short-length case.
 */
package cn.jpush.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.jpush.android.data.DownloadEntity;
import cn.jpush.android.data.DownloadNotification;
import cn.jpush.android.data.PushMessage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public final class DownloadServiceTest {

    /**
     * Sixteen bytes, sent on every response; saved files are compared against this array.
     */
    private static final byte[] BODY = "downloaded bytes".getBytes();

    private HttpServer server;
    private String base;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        this.app = RuntimeEnvironment.getApplication();
        this.notifications = shadowOf(this.app.getSystemService(NotificationManager.class));
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /missing 答 404，/short 声明的长度多于发送的数据
        this.server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // For /short the declared length of 100 exceeds the 16 bytes actually written, so the
            // client receives less than the total it was told.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200,
                    path.equals("/short") ? 100 : DownloadServiceTest.BODY.length);
            exchange.getResponseBody().write(DownloadServiceTest.BODY);
            exchange.close();
        });
        this.server.start();
        // Base URL including the bound port; tests append the path.
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    // 如 Android 一样启动服务执行任务，返回其结束广播
    private Intent download(final DownloadEntity task, final String url, final boolean silent) {
        // assertSame below needs the broadcast to carry this very object, not a deserialized copy.
        task.url = url;
        final Intent intent = new Intent(this.app, DownloadService.class)
                .putExtra(DownloadService.EXTRA_TASK, task)
                .putExtra(DownloadService.EXTRA_SILENT, silent);
        // create runs onCreate, which sets up the notification manager and channel. onHandleIntent
        // then runs on the test thread, so the download has ended before the next line.
        Robolectric.buildIntentService(DownloadService.class, intent).create().get()
                .onHandleIntent(intent);
        final List<Intent> broadcasts = shadowOf(this.app).getBroadcastIntents();
        // The last broadcast sent is taken to be this task's end broadcast.
        final Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertSame(task, broadcast.getSerializableExtra(DownloadService.EXTRA_TASK));
        // The end broadcast must have removed the task from runningTasks.
        assertFalse(DownloadService.runningTasks.contains(task));
        // stopped is asserted for every outcome, finish and failure alike.
        assertTrue(task.stopped);
        return broadcast;
    }

    @Test
    public void apkIsSavedAndInstalled() throws Exception {
        final DownloadNotification task = new DownloadNotification();
        task.apkName = "app";
        task.apkVersion = "1.0";
        final Intent finish = this.download(task, this.base + "/file", false);

        assertEquals(DownloadService.ACTION_FINISH, finish.getAction());
        assertArrayEquals(DownloadServiceTest.BODY, Files.readAllBytes(new File(task.filePath).toPath()));
        // The install activity must point at the saved file.
        assertEquals(Uri.fromFile(new File(task.filePath)),
                shadowOf(this.app).getNextStartedActivity().getData());
        assertTrue(task.installPending && task.finished);
        assertNotNull(this.notifications.getNotification(1003));
        // Two notifications are up right after the download. Idling the main looper for 500 ms
        // lets one queued cancel run, which leaves one.
        assertEquals(2, this.notifications.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, this.notifications.size());
    }

    @Test
    public void pushMessageContentIsSaved() throws Exception {
        final PushMessage task = new PushMessage();
        this.download(task, this.base + "/file", false);

        // For a push message, the saved file's path is expected in contentUrl.
        assertArrayEquals(DownloadServiceTest.BODY, Files.readAllBytes(new File(task.contentUrl).toPath()));
        assertNotNull(this.notifications.getNotification(1004));
    }

    @Test
    public void customDownloadGivesPathAndKeepsNotifications() throws Exception {
        final DownloadEntity task = new DownloadEntity();
        this.download(task, this.base + "/file", false);

        // A custom download reports its file path through message.
        assertArrayEquals(DownloadServiceTest.BODY, Files.readAllBytes(new File(task.message).toPath()));
        assertNotNull(this.notifications.getNotification(1001));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Unlike the APK case, idling cancels nothing here.
        assertEquals(2, this.notifications.size());
    }

    @Test
    public void failedDownloadStopsWithResult() throws Exception {
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is bound to a free port and then closed, so the port very likely has no
            // listener and connecting to it fails with an I/O error.
            closedPort = socket.getLocalPort();
        }
        final String label = this.app.getApplicationInfo()
                .loadLabel(this.app.getPackageManager()).toString();
        // Pass 0 requests /missing for a 404, with title Game. Pass 1 connects to the closed port
        // with no title, so the failure text must fall back to the app label.
        for (int i = 0; i < 2; i++) {
            final DownloadNotification task = new DownloadNotification();
            task.title = i == 0 ? "Game" : null;
            final Intent stop = this.download(task, i == 0 ? this.base + "/missing"
                    : "http://127.0.0.1:" + closedPort + "/file", false);

            assertEquals(DownloadService.ACTION_STOP, stop.getAction());
            assertEquals(i == 0 ? DownloadResult.SERVER_ERROR : DownloadResult.NETWORK_ERROR,
                    stop.getIntExtra(DownloadService.EXTRA_RESULT, 0));
            assertTrue(task.errored && !task.finished);
            // 1011 and 1022 are expected after either failure. Because the ids are reused, pass 1
            // checks the replaced notices.
            assertNotNull(this.notifications.getNotification(1011));
            final Notification message = this.notifications.getNotification(1022);
            // EXTRA_TEXT holds the content text that was set on the notification.
            assertTrue(message.extras.getCharSequence(Notification.EXTRA_TEXT)
                    .toString().contains(i == 0 ? "Game" : label));
        }
    }

    @Test
    public void silentShortDownloadShowsOnlyEndedEarly() {
        // Silent short download: only the 1013 notice must remain, with no progress notification
        // left.
        this.download(new DownloadEntity(), this.base + "/short", true);

        assertNotNull(this.notifications.getNotification(1013));
        assertEquals(1, this.notifications.size());
    }
}
