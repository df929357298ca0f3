/*
 * Checks DownloadOperation and Downloader when a "<destination>.tmp" file already holds part of
 * the download: the operation must resume from the partial bytes, while Downloader.download must
 * replace them when the server returns the whole body. Each test first fetches the full body
 * directly with URL.openStream to compare against.
 */
package com.evdarix.kioskcore.operation.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdarix.kioskcore.KioskTestSupport;
import com.evdarix.kioskcore.lib.downloader.Downloader;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.ticket.TicketCreateOperation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadOperationTest {

    @Rule
    public final KioskTestSupport kiosk = new KioskTestSupport();

    @Test
    public void aPartialDownloadResumesWhereItStopped() throws Exception {
        TicketCreateOperation ticket = new TicketCreateOperation(kiosk.activity);
        ticket.setIssueMid("iss-m-10");
        ticket.setFormat("iosv3");
        // The download URL is the server's download base with the mid of a newly created ticket
        // appended.
        String url = kiosk.server.getDownloadURL() + ((Map<?, ?>) KioskTestSupport.run(ticket).result.get("value")).get("mid");
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        InputStream in = new URL(url).openStream();
        in.transferTo(whole);
        in.close();
        byte[] archive = whole.toByteArray();
        File destination = new File(kiosk.activity.getCacheDir(), "issue.complete");
        // The first half of the archive, rounded down, goes into the ".tmp" file next to the
        // destination as the partial download the operation should pick up.
        FileOutputStream part = new FileOutputStream(destination.getPath() + ".tmp");
        part.write(archive, 0, archive.length / 2);
        part.close();

        // A one-slot array lets the anonymous class store the first progress report; later reports
        // are ignored.
        final long[][] progress = new long[1][];
        KioskTestSupport.Outcome outcome = new KioskTestSupport.Outcome() {
            @Override
            public void onOperationProgress(DefaultOperation sender, long done, long expected) {
                if (progress[0] == null) {
                    progress[0] = new long[]{done, expected};
                }
            }
        };
        DownloadOperation operation = new DownloadOperation(kiosk.activity, outcome);
        operation.setDownloadURL(url);
        operation.setDestinationPath(destination.getPath());
        operation.start();
        outcome.await();

        assertNull(outcome.error);
        // The first report must already count the existing half as done out of the full length;
        // for a 1000-byte archive that is [500, 1000].
        assertEquals(Arrays.toString(new long[]{archive.length / 2, archive.length}), Arrays.toString(progress[0]));
        assertArrayEquals(archive, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void aServerThatIgnoresTheRangeReplacesThePartialFile() throws Exception {
        String url = kiosk.server.getBaseURL() + "covers/iss-m-10.png";
        byte[] cover;
        try (InputStream in = new URL(url).openStream()) {
            cover = in.readAllBytes();
        }
        File destination = new File(kiosk.activity.getCacheDir(), "cover.png");
        Files.write(new File(destination.getPath() + ".tmp").toPath(), "partial".getBytes());

        // The stand-in answers covers with 200 and the whole body.
        Downloader.download(url, destination.getPath());

        // The destination matches the cover exactly, so the "partial" bytes were dropped rather
        // than kept as a prefix.
        assertArrayEquals(cover, Files.readAllBytes(destination.toPath()));
    }
}
