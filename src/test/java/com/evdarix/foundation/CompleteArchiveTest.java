/*
 * Builds small tar.gz files in a temporary folder and unpacks them with both
 * CompleteArchive.unpackTo and Untargzipper.inflate, comparing the extracted bytes and the Release
 * read back from the manifest. Further cases feed each extractor an entry whose name climbs above
 * the destination, and a file that is not gzip at all.
 */
package com.evdarix.foundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.evdarix.kioskcore.operation.unpacking.Untargzipper;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CompleteArchiveTest {

    /**
     * One product with href "content" and type "pdf"; the first test expects getContentType to
     * give that type, the title to come back as "Spring issue", and the product path to be the
     * extracted content folder.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\"?>\n<manifest xmlns=\"urn:test\">"
            + "<product href=\"content\" type=\"pdf\" readername=\"reader\" readerversion=\"3\" encrypted=\"0\" title=\"Spring issue\" subtitle=\"No. 4\"/>"
            + "</manifest>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final FoundationContext context = Foundation.createContext(RuntimeEnvironment.getApplication());

    /**
     * Takes name, content pairs, so the argument count must be even; a null content writes an
     * entry with no size and no data, used here for the "./content/" directory entry. Closing the
     * try block finishes the tar, the gzip trailer and the file before the path is returned.
     */
    private File archive(Object... namesAndContents) throws IOException {
        File file = tmp.newFile();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                String name = (String) namesAndContents[i];
                byte[] data = (byte[]) namesAndContents[i + 1];
                TarArchiveEntry entry = new TarArchiveEntry(name);
                if (data != null) {
                    entry.setSize(data.length);
                }
                tar.putArchiveEntry(entry);
                if (data != null) {
                    tar.write(data);
                }
                tar.closeArchiveEntry();
            }
        }
        return file;
    }

    @Test
    public void bothExtractorsGiveTheArchivedBytesAndTheReleaseOpens() throws Exception {
        // A fixed seed keeps the 70000 random bytes the same on every run.
        byte[] page = new byte[70000];
        new Random(7).nextBytes(page);
        File source = archive("./manifest.xml", MANIFEST.getBytes(StandardCharsets.UTF_8),
                "./content/", null, "./content/page1.jpg", page);

        File first = new File(tmp.getRoot(), "complete");
        Release release = new CompleteArchive(context, source.getPath()).unpackTo(first);
        File second = new File(tmp.getRoot(), "untargz");
        Untargzipper.inflate(source.getPath(), second.getPath());

        assertArrayEquals(page, Files.readAllBytes(new File(first, "content/page1.jpg").toPath()));
        assertArrayEquals(page, Files.readAllBytes(new File(second, "content/page1.jpg").toPath()));

        Product product = release.getManifest().getProducts()[0];
        assertEquals("pdf", release.getContentType());
        assertEquals("Spring issue", product.getTitle());
        // Both sides go through File.getPath, so the two path strings compared have the same form.
        assertEquals(new File(first, "content").getPath(), new File(product.getPath().getPath()).getPath());
    }

    @Test
    public void aNameClimbingOutOfTheDestinationIsRefused() throws Exception {
        File source = archive("../escaped.txt", "out".getBytes(StandardCharsets.UTF_8));
        File destination = new File(tmp.getRoot(), "dest");
        try {
            new CompleteArchive(context, source.getPath()).unpackTo(destination);
            fail("an entry outside the destination was accepted");
        } catch (InvalidFileHeaderException expected) {
        }
        // CompleteArchive had to throw InvalidFileHeaderException; Untargzipper.inflate must then
        // complete on the same file. Resolved against dest, "../escaped.txt" would land directly
        // in the temporary root, which is where the assertion looks.
        Untargzipper.inflate(source.getPath(), destination.getPath());
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    /**
     * The text "not gzip" has no gzip header, and CompleteArchive must report it as
     * InvalidCompleteArchiveException.
     */
    @Test(expected = InvalidCompleteArchiveException.class)
    public void aFileThatIsNoArchiveIsRefused() throws Exception {
        File source = tmp.newFile();
        Files.write(source.toPath(), "not gzip".getBytes(StandardCharsets.UTF_8));
        new CompleteArchive(context, source.getPath()).unpackTo(new File(tmp.getRoot(), "dest"));
    }
}
