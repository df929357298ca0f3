package com.evdarix.ml451.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdarix.kioskcore.KioskTestSupport;
import com.evdarix.ml451.core.dashboard.session.actions.RequestIssueSessionAction;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.widgets.components.issue.IssueWidgetView;
import com.evdarix.ml451.core.widget.base.WidgetLayoutView;
import com.evdarix.stubs.kioskserver.KioskServer;
import com.evdarix.ml451.core.widget.base.LayoutHarness;
import com.evdarix.stubs.playbilling.PlayBillingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the host would: the platform stand-in on this machine (its addresses given to
 * the kiosk core through its settings), the store's billing stand-in installed, and AppActivity
 * started with the bundled layout.
 */
public class AppHarness {

    public final KioskServer server;
    public final PlayBillingService store = new PlayBillingService();
    public ActivityController<AppActivity> controller;
    public AppActivity activity;
    public final Session session = Session.byName("widgets");

    public AppHarness() throws Exception {
        this(new File("stubs/kioskserver"));
    }

    /** With the platform stand-in serving the data folder given. */
    public AppHarness(File platformData) throws Exception {
        server = KioskServer.start(platformData, 0);
        System.setProperty("kioskcore.platformBaseURL", server.getPlatformBaseURL());
        System.setProperty("kioskcore.platformDownloadURLs", server.getDownloadURL());
        System.setProperty("ml451.thumbnailBaseURL", server.getBaseURL() + "thumbnail/issue/");
        PlayBillingService.install(store);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each run starts as a fresh app process would: no root layout view, no loaded library.
        Field root = WidgetLayoutView.class.getDeclaredField("sRootLayoutView");
        root.setAccessible(true);
        root.set(null, null);
        KioskTestSupport.resetLibrary();
        Field locks = RequestIssueSessionAction.class.getDeclaredField("sLockedMids");
        locks.setAccessible(true);
        ((java.util.Set<?>) locks.get(null)).clear();
        for (String key : new String[] {"application", "activity", "catalog", "library", "user", "login", "form",
                "consumable", "term", "device", "issues", "sample", "navigation"}) {
            session.remove(key);
        }
    }

    public AppHarness start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        waitFor("the catalog", () -> text().contains("No. 104"));
        return this;
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        PlayBillingService.install(null);
        server.stop();
        System.clearProperty("kioskcore.platformBaseURL");
        System.clearProperty("kioskcore.platformDownloadURLs");
        System.clearProperty("ml451.thumbnailBaseURL");
    }

    /** Runs the main looper (and its clock) until condition holds, for at most 15 seconds. */
    public void waitFor(String what, BooleanSupplier condition) {
        if (!LayoutHarness.runLooperUntil(condition, 15000)) {
            fail("timed out waiting for " + what + "\n" + text());
        }
    }

    /** The texts shown in the window, one a line, top to bottom as the views were added. */
    public String text() {
        StringBuilder text = new StringBuilder();
        if (activity != null) {
            for (TextView view : LayoutHarness.findAll(activity.getWindow().getDecorView(), TextView.class)) {
                if (view.isShown() && view.getText().length() > 0) {
                    text.append(view.getText()).append('\n');
                }
            }
        }
        return text.toString();
    }

    /** The number of issue tiles whose cover was fetched and is drawn opaque (0 while any is missing). */
    public int coversShown() {
        List<IssueWidgetView> tiles = LayoutHarness.findAll(activity.getWindow().getDecorView(), IssueWidgetView.class);
        try {
            Field loaded = IssueWidgetView.class.getDeclaredField("mImageLoaded");
            loaded.setAccessible(true);
            for (IssueWidgetView tile : tiles) {
                ImageView cover = LayoutHarness.findAll(tile, ImageView.class).get(0);
                if (!loaded.getBoolean(tile) || !(cover.getDrawable() instanceof BitmapDrawable) || cover.getAlpha() < 1f || cover.getImageAlpha() < 255) {
                    return 0;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return tiles.size();
    }

    /** Runs the main looper's clock forward by millis, as time passing would. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the widget showing text: down then up at its middle. */
    public void tap(String text) {
        waitFor("\"" + text + "\" on screen", () -> shown(text) != null);
        View view = shown(text);
        while (!(view instanceof WidgetView)) {
            view = (View) view.getParent();
        }
        LayoutHarness.tap(view);
    }

    /** Types text into the text field whose placeholder is hint. */
    public void type(String hint, String text) {
        for (EditText field : LayoutHarness.findAll(activity.getWindow().getDecorView(), EditText.class)) {
            if (field.getHint() != null && hint.contentEquals(field.getHint())) {
                field.setText(text);
                return;
            }
        }
        fail("no field \"" + hint + "\"\n" + text());
    }

    private TextView shown(String text) {
        for (TextView view : LayoutHarness.findAll(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.isShown() && view.getWidth() > 0 && text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }
}
