/*
 * Drives AppActivity end to end under Robolectric: each test gets a fresh AppHarness that serves
 * the platform data locally and installs the billing service, then taps and types into the
 * dashboard's widgets. After each step it runs the main looper until the "widgets" session, the
 * kiosk core's library or members, or the visible text reach the expected state. The session is
 * the state shared across tests, so the harness removes its top-level keys when it is built. Tests
 * call start, or build the controller themselves, before touching the screen. tearDown stops
 * whichever harness is current and restores the default time zone.
 */
package com.evdarix.ml451.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.evdarix.kioskcore.lib.push.KioskRegistrationIntentService;
import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssue;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.additions.Numbers;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The dashboard's jobs, run through AppActivity against the platform and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * JUnit creates and deletes this folder around each test; the free-issue test copies and edits
     * the platform data inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced mid-test by the free-issue test, so tearDown stops the harness that is current at
     * the end.
     */
    private AppHarness app;
    /**
     * Captured when JUnit builds the instance for a test, so it is the default before any test
     * changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Only builds the harness: the server runs and the session is cleared, but no activity
        // exists until start or a test builds one.
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        // Destroys the activity if one was started, uninstalls billing, stops the server and
        // clears the URL properties.
        app.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Numbers are compared as floats through Numbers.asFloat, so 1 matches a stored 1 or 1.0; a
     * missing key gives false for a number, and other values must be equal.
     */
    private boolean is(String key, Object value) {
        Object current = app.session.get(key);
        return value instanceof Number ? current != null && Numbers.asFloat(current) == ((Number) value).floatValue() : value.equals(current);
    }

    /**
     * Does not wait for the result; callers wait on the session or the screen. tap itself waits up
     * to 15 s for the button to appear.
     */
    private void logIn(String login, String password) {
        app.type("Login", login);
        app.type("Password", password);
        app.tap("Log in");
    }

    @Test
    public void startShowsTheCatalogIssuesWithTheirCoversAndDates() {
        // East of UTC, an issue's day must stay the day the platform gives.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        // start returns as soon as the text "No. 104" shows; everything after it is polled.
        app.start();

        String screen = app.text();
        // The screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(screen, screen.contains("No. 104") && screen.contains("No. 101"));
        assertTrue(screen, screen.contains("Dec 17, 2026") && screen.contains("Nov 26, 2026"));
        // Only the first ten characters, the year-month-day part, are compared, so a time or
        // offset after them does not matter.
        assertEquals("2026-12-17", ((String) app.session.get("catalog.titles.0.versions.0.issues.0.date")).substring(0, 10));
        // start only waits for text, so the tile's status is polled rather than read at once.
        app.waitFor("the tile's state", () -> is("issues.iss-w-104.status", "none"));
        // The cover address is built from the thumbnail property that the harness sets to the
        // server's base URL plus a path.
        assertTrue(((String) app.session.get("issues.iss-w-104.cover.ld")).startsWith(app.server.getBaseURL()));
        // Each tile shows its cover, fetched from the platform's thumbnails.
        app.waitFor("the covers", () -> app.coversShown() == 4);
        app.waitFor("the price on the tile", () -> app.text().contains("No. 104 none €0.05"));

        // More issues of the version: the catalog fetches and merges them, then the action's
        // success callback runs.
        app.tap("More issues");
        // The action's success callback sets this key, so it being "loaded" means the callback
        // ran.
        app.waitFor("the version's issues", () -> is("catalog.more_issues", "loaded"));
        // One load of the English weekly version, which now holds four issues after the merge.
        assertEquals(1, Numbers.asInt(app.session.get("catalog.by_mid.ver-weekly-en.loaded")));
        assertEquals(4, ((List<?>) app.session.get("catalog.by_mid.ver-weekly-en.issues")).size());
    }

    @Test
    public void issueLoadsOfTwoVersionsEachAnswerTheirOwnAction() {
        app.start();
        // The French version's catalog entry exists only once the catalog is in, and both actions
        // below name it.
        app.waitFor("the catalog", () -> app.session.get("catalog.by_mid.ver-weekly-fr") != null);

        // Each action's success callback records whether the catalog had merged its own version by then.
        FunctionCalls calls = new FunctionCalls(WidgetLayoutView.getRootLayoutView().getDataSource().getEnv());
        Set<String> merged = ConcurrentHashMap.newKeySet();
        Map<String, Object> mergedWhenAnswered = new ConcurrentHashMap<>();
        for (String version : Arrays.asList("ver-weekly-en", "ver-weekly-fr")) {
            // One observer per version, on its own notification name; the loop variable is
            // captured per iteration.
            NotificationCenter.defaultCenter().addObserver("IssuesUpdatedOfVersion" + version, new NotificationCenter.NotificationObserver(this) {
                @Override
                public void run(Object object) {
                    merged.add(version);
                }
            });
            // Both loads are issued back to back, before either answers, each with its own success
            // callback.
            calls.call("action", FunctionCalls.map("action", "load_catalog_issues", "version", version, "max_issues", 12,
                    "success", new DynamicFunction() {
                        @Override
                        public Object getValue(List<Object> arguments, InstructionsEngineEnvironment env, Map<String, Object> variables) {
                            // Records true only if its own version's merge notification came
                            // before this callback.
                            mergedWhenAnswered.put(version, merged.contains(version));
                            return null;
                        }
                    }));
        }
        // Waits for both callbacks; a callback that ran before its own version's merge would
        // record false here.
        app.waitFor("both answers", () -> mergedWhenAnswered.size() == 2);
        assertEquals(FunctionCalls.map("ver-weekly-en", true, "ver-weekly-fr", true), mergedWhenAnswered);
    }

    @Test
    public void logInWithTheRightAndAWrongPasswordThenLogOut() {
        app.start();

        logIn("alice", "wonderland");
        // The member line appears only after the platform has accepted the login.
        app.waitFor("the member", () -> app.text().contains("Member: alice (signed in: 1)"));
        // The kiosk core's first member is the one just signed in.
        assertEquals("mem-alice", KioskCoreContext.defaultContext().getMembers().get(0).get("mid"));
        // The catalog is fetched again for the member: the issue she owns can be downloaded.
        app.waitFor("her issue", () -> is("issues.iss-w-101.status", "downloadable"));

        // A wrong password signs her out, and the catalog is fetched again without her rights.
        logIn("alice", "carroll");
        // A refused login leaves authenticated at 0, compared numerically by is.
        app.waitFor("the refusal", () -> is("user.account.standard.authenticated", 0));
        assertTrue(KioskCoreContext.defaultContext().getMembers().isEmpty());
        // Without a member the catalog's rights are gone, so the owned issue goes back to "none".
        app.waitFor("her issue no longer hers", () -> is("issues.iss-w-101.status", "none"));

        logIn("alice", "wonderland");
        app.waitFor("the member again", () -> is("user.account.standard.authenticated", 1));
        app.tap("Log out");
        // Logout also clears the stored login to the empty string, not only the flag.
        app.waitFor("the logout", () -> is("user.account.standard.authenticated", 0) && "".equals(app.session.get("user.account.standard.login")));
        assertTrue(KioskCoreContext.defaultContext().getMembers().isEmpty());
    }

    @Test
    public void anOwnedIssueDownloadsThenOpensInTheReaderAndBackUnwinds() {
        app.start();
        logIn("alice", "wonderland");
        app.waitFor("her issue", () -> is("issues.iss-w-101.status", "downloadable"));

        // tap climbs from the text to the enclosing WidgetView, so tapping the date taps the issue
        // tile.
        app.tap("Nov 26, 2026");
        app.waitFor("the download", () -> is("issues.iss-w-101.status", "available"));
        // Progress reaches 1 when the download completes.
        assertEquals(1f, Numbers.asFloat(app.session.get("issues.iss-w-101.progress")), 0f);
        // The library entry for the issue records its content as Available.
        assertEquals(LibraryIssue.ContentStatus.Available, Library.getInstance().getIssueForMID("iss-w-101").getContentStatus());

        app.advance(2100);
        app.tap("Nov 26, 2026");
        app.waitFor("the reader", () -> app.session.get("application.reader") != null);
        // One-element array, so the lambda can keep the intent it pulls; getNextStartedActivity
        // removes each intent it returns.
        Intent[] started = new Intent[1];
        // Keeps pulling started activities until one targets PdfReaderActivity; any other intents
        // are discarded along the way.
        app.waitFor("the reader activity", () -> (started[0] = shadowOf(app.activity).getNextStartedActivity()) != null
                && started[0].getComponent() != null && PdfReaderActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // Another write under the open reader's entry starts no second reader
        app.session.put("application.reader.custom", 2);
        app.advance(100);
        // No activity started after the write, so the open reader is not started a second time.
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // Back once the reader has stopped the tiles' assets: each issue still shows once, in its state.
        app.advance(1200);
        app.activity.onBackPressed();
        // The first back press closes the reader and removes its session entry at once.
        assertNull(app.session.get("application.reader"));
        app.advance(3000);
        String screen = app.text();
        assertTrue(screen, screen.contains("No. 101 available €4.99\n") && screen.contains("No. 104 none €0.05\n"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences: text holding the line once splits into 2 parts, giving 1.
        assertEquals(screen, 1, screen.split("No. 102 none €4.99\n", -1).length - 1);
        // And the tiles follow their issues again: a removal takes No. 101 back to downloadable.
        app.tap("My library");
        app.waitFor("the library on screen", () -> app.text().contains("Remove"));
        app.tap("Remove");
        // The tile reflects the removal, which shows it follows its issue again after the reader
        // closed.
        app.waitFor("the tile", () -> app.text().contains("No. 101 downloadable €4.99\n"));
        // Downloaded again in the PDF release format, it opens in the reader again
        app.session.put("config.release.format", "pdf");
        app.tap("Nov 26, 2026");
        app.waitFor("the new download on the tile", () -> app.text().contains("No. 101 available €4.99\n"));
        app.session.remove("config.release.format");
        assertEquals("pdf", Library.getInstance().getIssueForMID("iss-w-101").getReleaseFormat());
        app.advance(2100);
        app.tap("Nov 26, 2026");
        app.waitFor("the reader", () -> app.session.get("application.reader") != null);
        app.waitFor("the reader activity again", () -> (started[0] = shadowOf(app.activity).getNextStartedActivity()) != null
                && started[0].getComponent() != null && PdfReaderActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // Closes the reader, leaving the dashboard's navigation state to the next presses.
        app.activity.onBackPressed();
        app.session.put("navigation.location", "focus");
        // From the "focus" location, back returns to the catalog without leaving the activity.
        app.activity.onBackPressed();
        assertEquals("catalog", app.session.get("navigation.location"));
        app.activity.onBackPressed();
        // At the catalog, back finishes the activity.
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void aFreeIssueDownloadsThenOpensInTheReader() throws Exception {
        // The platform's data with No. 102 free: no product to buy at the store.
        Path data = folder.getRoot().toPath().resolve("platform"), source = Paths.get("stubs/kioskserver");
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk yields the source folder first and each folder before its contents, so
            // every directory is created before the files copied into it; the root maps to data
            // itself.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, data.resolve(source.relativize(path).toString()));
            }
        }
        Path catalog = data.resolve("catalog.json");
        // Empties No. 102's product list and marks it free, reading and writing the catalog as
        // UTF-8.
        Files.write(catalog, new String(Files.readAllBytes(catalog), StandardCharsets.UTF_8)
                .replace("[\"sample.issue.w102\"]}", "[]}, \"free\": true").getBytes(StandardCharsets.UTF_8));
        // Stops the harness from setUp so the new one starts on the edited data; tearDown then
        // stops the new one.
        app.stop();
        app = new AppHarness(data.toFile()).start();

        // Its tile shows no store price.
        app.waitFor("the free issue", () -> app.text().contains("No. 102 downloadable \n"));
        app.tap("Dec 3, 2026");
        app.waitFor("the download", () -> is("issues.iss-w-102.status", "available"));
        app.advance(2100);
        app.tap("Dec 3, 2026");
        // The reader's issue key is set only when the reader opens for that issue.
        app.waitFor("the reader", () -> app.session.get("application.reader.issue.mid") != null);
        assertEquals("iss-w-102", app.session.get("application.reader.issue.mid"));
    }

    @Test
    public void anIssueToBuyIsNotGrantedWhenTheStoreIsUnpaidAndRestoreRuns() {
        app.start();
        app.waitFor("the price", () -> app.text().contains("No. 103 none €4.99"));

        app.tap("Dec 10, 2026");
        // The billing service leaves the purchase unpaid, and the app logs the failure under tag
        // "451".
        app.waitFor("the purchase to fail", () -> ShadowLog.getLogsForTag("451").stream().anyMatch(l -> l.msg.startsWith("PURCHASE ERROR")));
        app.waitFor("the tile back to its state", () -> is("issues.iss-w-103.status", "none"));
        // A failed purchase adds no issue to the library.
        assertNull(Library.getInstance().getIssueForMID("iss-w-103"));

        app.tap("Restore purchases");
        // The kiosk core logs the restore answer under tag "MLKC".
        app.waitFor("the restore", () -> ShadowLog.getLogsForTag("MLKC").stream().anyMatch(l -> l.msg.startsWith("Got restore info")));
    }

    @Test
    public void theLibraryListsDownloadedAndOwnedIssuesAndRemovesOne() {
        app.start();
        logIn("alice", "wonderland");
        app.waitFor("her issue", () -> is("issues.iss-w-101.status", "downloadable"));
        app.tap("My library");
        // The owned issue is listed among the remote issues before any download.
        app.waitFor("the owned issue", () -> is("library.remote.issues.0.mid", "iss-w-101"));

        app.tap("Nov 26, 2026");
        app.waitFor("the download", () -> is("issues.iss-w-101.status", "available"));
        // After the download it is also listed among the offline issues.
        app.waitFor("the downloaded issue", () -> is("library.offline.issues.0.mid", "iss-w-101"));
        app.waitFor("the library on screen", () -> app.text().contains("Remove"));

        app.tap("Remove");
        // The offline list's first entry is gone once the only downloaded issue is removed.
        app.waitFor("the removal", () -> app.session.get("library.offline.issues.0") == null);
        // Removal also drops the issue from the library, while ownership keeps its tile
        // downloadable.
        assertNull(Library.getInstance().getIssueForMID("iss-w-101"));
        app.waitFor("the tile", () -> is("issues.iss-w-101.status", "downloadable"));
    }

    @Test
    public void theSubscriptionOfferShowsItsPriceAndACouponGrantsAnIssue() {
        app.start();
        app.waitFor("the offer", () -> app.text().contains("The Sample Weekly, one month €14.99"));
        app.tap("Subscribe");
        // Tapping Subscribe starts a purchase of the monthly term product, which the kiosk core
        // logs.
        app.waitFor("the term purchase", () -> ShadowLog.getLogsForTag("MLKioskCore").stream().anyMatch(l -> l.msg.contains("term-weekly-month")));

        logIn("alice", "wonderland");
        // The member's credit count shows on screen after login.
        app.waitFor("her credits", () -> app.text().contains("Credits: 1"));
        app.type("Coupon", "cons-alice-credits");
        app.tap("Use coupon");
        // The coupon grants the first issue shown, which the catalog then reports as hers.
        app.waitFor("the granted issue", () -> is("issues.iss-w-104.status", "downloadable"));
    }

    @Test
    public void pushRegistersTenSecondsAfterStartAndAMessageShowsItsDialogInTheApp() {
        // The clock runs from the activity's creation only, so the 10 s are counted exactly.
        app.controller = Robolectric.buildActivity(AppActivity.class).setup();
        app.activity = app.controller.get();
        app.advance(9000);
        // At 9 s no service has been started yet.
        assertNull(shadowOf(app.activity).getNextStartedService());
        app.advance(1000);
        // Another second, 10 s in all, starts the registration service.
        Intent registration = shadowOf(app.activity).getNextStartedService();
        assertEquals(AppRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        app.waitFor("the catalog", () -> app.text().contains("No. 104"));

        // The system runs the service; it gets a token and registers it with the platform.
        Robolectric.buildIntentService(AppRegistrationIntentService.class, registration).create().startCommand(0, 1);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.activity);
        // The default preferences flag is set once the token has been sent to the platform.
        app.waitFor("the registration", () -> preferences.getBoolean(KioskRegistrationIntentService.SENT_TOKEN_TO_SERVER, false));

        // The device's push service delivers a message to the listener service.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/global").putExtra("message", "Issue 105 is out");
        Robolectric.buildService(AppGcmListenerService.class, message).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is posted as the first notification.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Issue 105 is out", shadowOf(notification).getContentText());
        // Android 12+ refuses a pending intent without a mutability flag from an app targeting it.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        // Delivers the notification's saved intent to the running activity, which shows the
        // message in an alert dialog.
        app.controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Issue 105 is out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void theSessionAssetsFillTheirTargets() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Background data enabled, so the network check is not refused on that ground.
        shadowOf(connectivity).setBackgroundDataSetting(true);
        // A connected 5G mobile network counts as reachable over the mobile network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true, NetworkInfo.State.CONNECTED));
        app.start();
        app.waitFor("the samples", () -> app.text().contains("Summary: 1 article(s)"));

        app.waitFor("the network state", () -> app.session.get("application.reachability") instanceof String);
        // A mobile connection is reported as "wwan".
        assertEquals("wwan", app.session.get("application.reachability"));
        assertEquals("1.0", app.session.get("application.version"));
        // Counted from 0, as the session reports it.
        assertEquals(0, Numbers.asInt(app.session.get("activity.count")));
        // The Robolectric device counts as a phone, not a tablet.
        assertTrue(is("device.phone", 1) && is("device.tablet", 0));
        assertEquals("Sample issue", app.session.get("sample.material.document.title"));
        // Index 1 is the second page, whose low-definition image lies under the generated pages
        // folder.
        assertEquals("gen/pages/2-ld.jpg", app.session.get("sample.material.pages.1.ld.src"));
        // The first page's box file is read: one article box, placed in percent of the page.
        assertEquals("a1", app.session.get("sample.boxes.by_page.0.0.href"));
        assertEquals("10.00%", app.session.get("sample.boxes.by_page.0.0.left"));
        // Box lists exist for two pages.
        assertEquals(2, ((List<?>) app.session.get("sample.boxes.by_page")).size());
        assertEquals("First article", app.session.get("sample.articles.by_mid.a1.title"));
        assertTrue(((String) app.session.get("sample.slideshow.pictures.0.url")).endsWith("/sample/pages/1-ld.jpg"));
        assertEquals("Second news", app.session.get("sample.json.items.1.title"));
        assertEquals("Sample feed", app.session.get("sample.xml.feed.title"));
        assertEquals(329, Numbers.asInt(app.session.get("sample.pdf.size")));
        // The PDF address is a file URI whose path names a file on disk.
        assertTrue(new File(Uri.parse((String) app.session.get("sample.pdf.url")).getPath()).isFile());
        assertEquals("First article", app.session.get("sample.summary.articles.0.title"));

        // The bridge over the same session keeps each asset under its session key.
        SessionBridge bridge = SessionBridge.forSession(app.session);
        assertNotNull(bridge.getAssets().get("sample.json"));
        app.tap("Stop JSON feed");
        // The button stops the JSON feed's asset, which removes it from the bridge.
        app.waitFor("the feed's asset removed", () -> bridge.getAssets().get("sample.json") == null);

        // Closing the app stops the assets, the reachability timer among them.
        app.controller.pause().stop().destroy();
        // Cleared so tearDown does not pause and destroy the same activity twice.
        app.controller = null;
        // Destroying the activity releases the reachability asset.
        assertTrue(bridge.getAssets().get("application.reachability").isReleased());
    }
}
