/*
 * Drives LibraryIssue downloads against the KioskServer through Library: a full download and
 * unpack that survives a reload, a refused ticket, a stop followed by a resume, a download resumed
 * from a saved "downloading" status, removal of an issue, and loading from unreadable or partial
 * library files. Results arrive through an IssueDownloadCallback that writes mResult or mError,
 * which awaitEnd polls.
 */
package com.evdarix.kioskcore.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdarix.kioskcore.KioskTestSupport;
import com.evdarix.kioskcore.library.LibraryIssue.ContentStatus;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;

import net.arnx.jsonic.JSON;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryIssueTest {

    @Rule
    public final KioskTestSupport kiosk = new KioskTestSupport();
    /**
     * Volatile because the download callback writes them while awaitEnd polls them; JUnit builds a
     * new instance per test, so each test starts with both null.
     */
    private volatile Map<String, Object> mResult;
    private volatile Map<String, Object> mError;


    /**
     * Each issue has the given mid and a single product id "p".
     */
    private LibraryIssue addIssue(String mid) {
        return Library.getInstance().addIssue(new LibraryIssue(Maps.<String, Object>asMap("mid", mid, "product_ids", Lists.asList("p"))));
    }

    private LibraryIssue.IssueDownloadCallback callback() {
        return new LibraryIssue.IssueDownloadCallback() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                mResult = result;
            }

            @Override
            public void onError(Map<String, Object> error) {
                mError = error;
            }
        };
    }

    private void awaitEnd() throws InterruptedException {
        KioskTestSupport.waitFor("the download's end", () -> mResult != null || mError != null);
    }

    @Test
    public void anIssueDownloadsUnpacksAndStaysAvailableAfterAReload() throws Exception {
        LibraryIssue issue = addIssue("iss-m-10");
        float[] maxProgress = new float[1];
        // The observer keeps the highest progress seen, so the later assertion of 1.0 shows the
        // download reached full progress at some point.
        issue.addObserver((o, arg) -> maxProgress[0] = Math.max(maxProgress[0], issue.getDownloadProgress()));

        // With a null format, the issue still ends up with release format "iosv3", as asserted
        // below.
        issue.startDownload(null, callback());
        awaitEnd();

        assertNull(mError);
        assertEquals(ContentStatus.Available, issue.getContentStatus());
        assertEquals(1.0f, maxProgress[0], 0.0f);
        assertEquals("iosv3", issue.getReleaseFormat());
        assertEquals("Sample Outdoors Monthly October", issue.getProduct().getTitle());
        assertTrue(new File(issue.getProductPath(), "material.xml").isFile());
        assertTrue(new File(issue.getProductPath(), "summary/summary.plist").isFile());
        // Once unpacked, no "<content path>.complete" file is left beside the content.
        assertFalse(new File(issue.getContentPath() + ".complete").exists());

        // Clearing the singleton means the Library read below is a new one, so its Available
        // status has to come from what was saved.
        KioskTestSupport.resetLibrary();
        assertEquals(ContentStatus.Available, Library.getInstance().getIssueForMID("iss-m-10").getContentStatus());
    }

    @Test
    public void aRefusedTicketLeavesTheIssuePausedWithTheError() throws Exception {
        LibraryIssue issue = addIssue("iss-w-102");

        issue.startDownload(null, callback());
        awaitEnd();

        assertNull(mResult);
        // For this issue the server's answer carries code "1002", and the issue is left Paused.
        assertEquals("1002", mError.get("code"));
        assertEquals(ContentStatus.Paused, issue.getContentStatus());
    }

    @Test
    public void aStoppedDownloadStaysPausedAndResumes() throws Exception {
        String url = kiosk.server.getDownloadURL();
        KioskCoreContext.defaultContext().setPlatformDownloadURLs(Lists.asList(url, url));
        LibraryIssue issue = addIssue("iss-m-10");

        issue.startDownload("iosv3", callback());
        // The stop comes right after start, before awaitEnd first idles the main looper.
        issue.stopDownload();
        awaitEnd();

        // With a second download URL the stop must not turn into a retry.
        assertEquals(ContentStatus.Paused, issue.getContentStatus());
        assertNull(issue.getDownloadOperation());

        // Only mError is cleared, and awaitEnd returns at once if either field is still set, so
        // this relies on the stopped run having reported through onError.
        mError = null;
        issue.startDownload("iosv3", callback());
        awaitEnd();
        assertEquals(ContentStatus.Available, issue.getContentStatus());
    }

    @Test
    public void aDownloadCutByARestartResumesWhenTheLibraryLoads() throws Exception {
        // A hand-written library file holds one issue saved in the "downloading" state, as if the
        // app had stopped mid-download; loading it should restart the download.
        Map<String, Object> raw = Maps.<String, Object>asMap("mid", "iss-m-10", "releases", Lists.asList(Maps.asMap("format", "iosv3")));
        FileOutputStream out = new FileOutputStream(Library.getPersistentFilePath());
        JSON.encode(Maps.asMap("issues", Lists.asList(Maps.asMap("mid", "iss-m-10", "raw", raw, "status", "downloading"))), out);
        out.close();

        LibraryIssue issue = Library.getInstance().getIssueForMID("iss-m-10");

        // Done means Available with the operation released; "issue.pdf" under the product path
        // shows the content was unpacked.
        KioskTestSupport.waitFor("the resumed download", () -> issue.getContentStatus() == ContentStatus.Available && issue.getDownloadOperation() == null);
        assertTrue(new File(issue.getProductPath(), "issue.pdf").isFile());
    }

    @Test
    public void removingAnIssueDeletesItsContent() throws Exception {
        LibraryIssue issue = addIssue("iss-m-10");
        issue.startDownload(null, callback());
        awaitEnd();
        assertTrue(new File(issue.getContentPath()).isDirectory());

        Library.getInstance().removeIssue(issue);

        assertFalse(new File(issue.getContentPath()).exists());
        assertNull(Library.getInstance().getIssueForMID("iss-m-10"));
    }

    @Test
    public void aSavedIssueWithoutRawDataIsRestoredAndUnreadableFilesGiveAnEmptyLibrary() throws Exception {
        // Neither the library file nor its backup can be read.
        Files.write(Paths.get(Library.getPersistentFilePath()), "{".getBytes());
        Files.write(Paths.get(Library.getPreviousPersistentFilePath()), "{".getBytes());
        // When neither file parses, the library loads empty instead of throwing.
        assertTrue(Library.getInstance().getIssues().isEmpty());

        // An entry saved without "raw" data.
        Files.write(Paths.get(Library.getPersistentFilePath()), "{\"issues\":[{\"mid\":\"iss-m-10\",\"status\":\"available\"}]}".getBytes());
        KioskTestSupport.resetLibrary();
        assertEquals(ContentStatus.Available, Library.getInstance().getIssueForMID("iss-m-10").getContentStatus());
    }
}
