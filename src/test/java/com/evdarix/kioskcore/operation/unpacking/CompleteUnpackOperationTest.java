package com.evdarix.kioskcore.operation.unpacking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.kioskcore.KioskTestSupport;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CompleteUnpackOperationTest {

    @Rule
    public final KioskTestSupport kiosk = new KioskTestSupport();

    private KioskTestSupport.Outcome unpack(File archive, File destination) throws Exception {
        CompleteUnpackOperation operation = new CompleteUnpackOperation(kiosk.activity);
        operation.setArchivePath(archive.getPath());
        operation.setDestinationPath(destination.getPath());
        operation.setIssueMID("i1");
        operation.setIssueFormat("iosv3");
        return KioskTestSupport.run(operation);
    }

    @Test
    public void anArchiveUnpacksWholeAndIsRemovedWhileABrokenOneFails() throws Exception {
        byte[] page = new byte[300000];
        new Random(1).nextBytes(page);
        File archive = new File(kiosk.activity.getCacheDir(), "issue.complete");
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(archive)));
        tar.putArchiveEntry(new TarArchiveEntry("./product/"));
        tar.closeArchiveEntry();
        TarArchiveEntry entry = new TarArchiveEntry("./product/page.bin");
        entry.setSize(page.length);
        tar.putArchiveEntry(entry);
        tar.write(page);
        tar.closeArchiveEntry();
        tar.close();
        File destination = new File(kiosk.activity.getCacheDir(), "issue");

        KioskTestSupport.Outcome outcome = unpack(archive, destination);

        assertNull(outcome.error);
        assertEquals(destination.getPath(), outcome.result.get("path"));
        assertArrayEquals(page, Files.readAllBytes(new File(destination, "product/page.bin").toPath()));
        assertFalse(archive.exists());

        Files.write(archive.toPath(), "not an archive".getBytes());
        assertTrue(unpack(archive, new File(kiosk.activity.getCacheDir(), "other")).error != null);
    }
}
