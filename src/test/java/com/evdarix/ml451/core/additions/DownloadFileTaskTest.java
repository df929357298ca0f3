/*
 * Serves a download from a local HTTP server that stalls halfway until the test cancels the task.
 * It then checks that the partial ".tmp" file beside the destination is removed and that the
 * destination never appears. The latch ties the server's second half to the cancel, so the cancel
 * always lands while the body is unfinished.
 */
package com.evdarix.ml451.core.additions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads to a file on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDownloadCancelledWhileRunningStopsAndLeavesNoFile() throws Exception {
        // Counted down right after the cancel; the handler waits on it before sending the rest.
        CountDownLatch cancelled = new CountDownLatch(1);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // The second half is only sent once the task has been cancelled.
        server.createContext("/issue.zip", exchange -> {
            // Announces 8192 bytes but sends only 4096 before the latch, so the client sees an
            // incomplete body.
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[4096]);
                body.flush();
                // The 10-second limit keeps the handler from hanging if the latch is never
                // released.
                cancelled.await(10, TimeUnit.SECONDS);
                body.write(new byte[4096]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            File dest = new File(folder.getRoot(), "issue.zip");
            // The test expects the task to write into this sibling file while it runs.
            File temp = new File(dest.getPath() + ".tmp");
            DownloadFileTask task = new DownloadFileTask("http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/issue.zip",
                    dest.getPath(), new DownloadFileTask.DownloadFileTaskListener());
            task.start();
            // A non-empty temp file shows that the first 4096 bytes arrived, so the cancel below
            // falls mid-transfer.
            waitFor(() -> temp.length() > 0);

            task.cancel(false);
            cancelled.countDown();
            // The removal is polled, not asserted at once, because the task's own thread stops
            // after the cancel.
            waitFor(() -> !temp.exists());
            assertFalse(dest.exists());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls every 20 ms for up to 10 s. It then asserts the condition once more, so a timeout
     * fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
