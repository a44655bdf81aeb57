/*
 * Robolectric tests of the download path. A local HTTP server serves one good package and one
 * failing package. run drives TaskRunner and TaskCallback the way the service does. The assertions
 * check the shared pendingTasks queue, the saved bytes, the installer intent and the ready flag.
 * They also check how flushPendingTasks restarts ready tasks and the install branch of
 * PushReceiver. Every test starts with an empty static queue and PushConfig unset.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.PackageDownloadTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 20000 bytes is more than TaskRunner's 8192-byte buffer, so the copy loop runs several times.
     */
    private final byte[] apk = new byte[20000];
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // pendingTasks and PushConfig are static and outlive a test, so each test clears them and
        // never sees another test's tasks or context.
        DownloadService.pendingTasks.clear();
        PushConfig.context = null;
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port; silentPackage reads the real port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.createContext("/broken.apk", exchange -> {
            // A 500 with no body makes TaskRunner return 2, which is retryable.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Silent with installOnFinish set, so a successful run ends at the installer; every task uses
     * message id 7 and so is saved as 7.apk.
     */
    private PackageDownloadTask silentPackage(String path) {
        PackageDownloadTask task = new PackageDownloadTask();
        task.messageId = "7";
        task.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        task.silent = true;
        task.installOnFinish = true;
        return task;
    }

    /** Runs the task as onHandleIntent does once storage is there: queued, then run with its callback. */
    private DownloadService run(DownloadTask task) {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadService.pendingTasks.offer(task);
        // quiet true skips the progress notification and its cancel; the constructor runs the
        // whole download before it returns, with a 3000 ms connect and read timeout.
        new TaskRunner(service, task, new Bundle(), new TaskCallback(service, true, 1), 3000);
        return service;
    }

    @Test
    public void flushStartsReadyTasksAndKeepsTheOthers() {
        DownloadTask ready = new DownloadTask();
        ready.messageId = "1";
        ready.ready = true;
        DownloadTask waiting = new DownloadTask();
        waiting.messageId = "2";
        DownloadService.pendingTasks.offer(ready);
        DownloadService.pendingTasks.offer(waiting);

        DownloadService.flushPendingTasks(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // assertSame needs the queued object itself as the extra, not just a copy that compares
        // equal.
        assertSame(ready, started.getSerializableExtra(DownloadService.strings[5]));
        assertNull(shadowOf(app).getNextStartedService());
        // Comparing as lists also checks that nothing else is left in the queue.
        assertEquals(Arrays.asList(waiting), Arrays.asList(DownloadService.pendingTasks.toArray()));
        assertTrue(DownloadService.hasPendingTasks());

        // Android runs the started service: with the string table empty, storage reads as unavailable.
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
        service.onHandleIntent(started);
        // The toast comes through a handler message, so the main looper must run before the text
        // can be read; it is ProgressHelper's text for code 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("存储卡不可用，无法下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentPackageIsSavedWholeAndHandedToTheInstaller() throws Exception {
        PackageDownloadTask task = silentPackage("/app.apk");
        // The run is synchronous, so every check below holds as soon as it returns.
        run(task);
        assertTrue(task.getFilePath().endsWith(".apk"));
        assertArrayEquals(apk, Files.readAllBytes(new File(task.getFilePath()).toPath()));
        // Success removed the task from the queue through TaskCallback.
        assertFalse(DownloadService.hasPendingTasks());

        // The expected intent matches what DeviceUtil.installApk builds for the saved file.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        assertEquals(Uri.fromFile(new File(task.getFilePath())), install.getData());
    }

    @Test
    public void serverErrorLeavesTheTaskQueuedAndReady() {
        PackageDownloadTask task = silentPackage("/broken.apk");
        run(task);
        // Result 2 is retryable, so TaskCallback marks the task ready and keeps it queued for
        // flushPendingTasks, and no installer starts.
        assertTrue(task.ready);
        assertEquals(Arrays.asList(task), Arrays.asList(DownloadService.pendingTasks.toArray()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushReceiverHandsAnInstallTaskToTheInstaller() {
        PackageDownloadTask task = new PackageDownloadTask();
        // This action sends PushReceiver to installApk instead of opening the file.
        task.action = DownloadService.strings[9];
        task.filePath = "/sdcard/Download/app.apk";
        // the tap on a local finish notification
        app.sendBroadcast(new Intent(app, PushReceiver.class).setAction(DownloadService.strings[10])
                .putExtra(DownloadService.strings[5], task));
        // Runs the queued broadcast, so the receiver has started the installer before the check.
        shadowOf(Looper.getMainLooper()).idle();

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(APK_TYPE, install.getType());
        assertEquals(Uri.fromFile(new File(task.filePath)), install.getData());
    }
}
