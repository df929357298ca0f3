/*
 * Checks that the 'brightcove' widget looks up its video's stream through a configured service URL
 * and opens it in FullVideoActivity. setUp starts KioskServer on a free port and points the system
 * property "brightcove.apiURL" at its services/library path. The layout is shown only after that,
 * so the widget's lookup goes to the local server. The test checks the started intent's component
 * and "source" extra, then builds the player activity from that intent and finds its VideoView.
 * tearDown clears the property and stops the server, so later tests see neither.
 */
package com.evdarix.ml451.core.widget.widgets.components.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.evdarix.ml451.core.widget.base.LayoutHarness;
import com.evdarix.stubs.kioskserver.KioskServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A brightcove widget asks the video service (the kiosk stand-in) for its video's stream and
 * plays it full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrightcoveVideoWidgetViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KioskServer server;

    @Before
    public void setUp() throws Exception {
        server = KioskServer.start(0);
        // Must be set before the layout is shown, since the widget reads it when looking up its
        // video.
        System.setProperty("brightcove.apiURL", server.getBaseURL() + "services/library");
    }

    @After
    public void tearDown() {
        System.clearProperty("brightcove.apiURL");
        server.stop();
    }

    @Test
    public void playsTheStreamOfItsVideoFullScreen() throws Exception {
        LayoutHarness h = new LayoutHarness(folder.getRoot());
        h.show("{'root': {'__is_widget': 1, 'type': 'brightcove', 'api_key': 'token', 'source': 4001}}");

        h.waitFor("full screen video", () -> shadowOf(h.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(FullVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The stream URL the server returns lies under its own base URL, so the expected value is
        // built from getBaseURL.
        String stream = server.getBaseURL() + "media/sample-video.mp4";
        assertEquals(stream, intent.getStringExtra("source"));

        // Building the activity with the same intent runs it with the "source" extra the widget
        // put there.
        FullVideoActivity player = Robolectric.buildActivity(FullVideoActivity.class, intent).setup().get();
        VideoView video = (VideoView) findVideo(player.getWindow().getDecorView());
        assertNotNull(video);
        assertEquals(stream, shadowOf(video).getVideoURIString());
    }

    /**
     * Searches depth-first and returns the first VideoView it finds, or null if the tree has none.
     */
    private static android.view.View findVideo(android.view.View view) {
        if (view instanceof VideoView) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findVideo(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
