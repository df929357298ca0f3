/*
 * A JUnit rule that, before each test, starts a KioskServer, publishes its URLs as system
 * properties, marks external storage mounted, creates an Activity, builds the default
 * KioskCoreContext on it and then clears the library singletons; after the test it stops the
 * server and clears the properties. waitFor and Outcome let tests block on asynchronous operations
 * by pumping the main looper until a condition holds or ten seconds pass.
 */
package com.evdarix.kioskcore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.library.LibraryIssueDownloadQueue;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.stubs.kioskserver.KioskServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A test rule: starts the kiosk platform stand-in and points a fresh kiosk core context at it;
 * waits for outcomes while running the main looper.
 */
public class KioskTestSupport extends ExternalResource {

    public KioskServer server;
    public Activity activity;

    @Override
    protected void before() throws Exception {
        server = KioskServer.start(0);
        // These are set before initDefaultContext runs, and after() clears them so no later test
        // sees this server's URLs.
        System.setProperty("kioskcore.platformBaseURL", server.getPlatformBaseURL());
        System.setProperty("kioskcore.platformDownloadURLs", server.getDownloadURL());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KioskCoreContext.initDefaultContext(activity);
        resetLibrary();
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("kioskcore.platformBaseURL");
        System.clearProperty("kioskcore.platformDownloadURLs");
    }

    /** Forgets the loaded library and any queued download, as a restart of the app would. */
    public static void resetLibrary() throws Exception {
        // Reflection nulls the static Library instance and the queue's running entry, so no
        // library state carries over from an earlier test.
        Field instance = Library.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field running = LibraryIssueDownloadQueue.class.getDeclaredField("mRunning");
        running.setAccessible(true);
        running.set(LibraryIssueDownloadQueue.getInstance(), null);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Under Robolectric, tasks posted to the main looper only run when it is idled, so
            // callbacks posted there would never arrive without this; the short sleep gives
            // background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Records an operation's outcome. */
    public static class Outcome extends DefaultOperation.BaseOperationCallback {
        /**
         * Volatile because the callbacks may set these on a thread other than the one polling them
         * in await.
         */
        public volatile Map<String, Object> result;
        public volatile Map<String, Object> error;

        @Override
        public void onOperationSuccess(DefaultOperation sender, Map<String, Object> result) {
            this.result = result;
        }

        @Override
        public void onOperationFailed(DefaultOperation sender, Map<String, Object> error) {
            this.error = error;
        }

        public Outcome await() throws InterruptedException {
            waitFor("an operation's outcome", () -> result != null || error != null);
            return this;
        }
    }

    /** Starts the operation with a fresh outcome and waits for it. */
    public static Outcome run(DefaultOperation operation) throws InterruptedException {
        Outcome outcome = new Outcome();
        // The callback is attached before start, so an outcome reported at once is not lost.
        operation.setCallback(outcome);
        operation.start();
        return outcome.await();
    }
}
