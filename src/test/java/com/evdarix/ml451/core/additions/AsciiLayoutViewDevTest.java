/*
 * Checks that each layout pass of AsciiLayoutView_Dev leaves the view not busy, whether the size
 * is unchanged, the art is empty or the art changes. It also checks that a key dropped by new art
 * loses its view while the kept key's view stays attached.
 */
package com.evdarix.ml451.core.additions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.evdarix.ml451.core.additions.object.ExtendedView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Layout passes of the queued ascii layout view, run on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AsciiLayoutViewDevTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The task manager is set up before any view lays out.
        TaskManager.init();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void everyLayoutPassEndsItsTask() {
        ExtendedView a = new ExtendedView(activity);
        // The art holds one box keyed "a", mapped to its view.
        AsciiLayoutView_Dev view = new AsciiLayoutView_Dev(activity, "+-+\n|a|\n+-+", Maps.asMap("a", a));
        view.layoutSubviews(100, 100);
        // The same size again: the cached info is kept.
        view.layoutSubviews(100, 100);
        assertFalse(view.isBusy());

        // The empty layout has no keys.
        AsciiLayoutView_Dev empty = new AsciiLayoutView_Dev(activity);
        empty.layoutSubviews(100, 100);
        assertFalse(empty.isBusy());
    }

    @Test
    public void aKeyTheNewArtDropsLosesItsView() {
        ExtendedView a = new ExtendedView(activity);
        ExtendedView b = new ExtendedView(activity);
        AsciiLayoutView_Dev view = new AsciiLayoutView_Dev(activity, "+-+-+\n|a|b|\n+-+-+", Maps.asMap("a", a, "b", b));
        view.layoutSubviews(100, 100);

        // The new art keeps only "a", so the next pass detaches b and keeps a.
        view.setAsciiArtString("+-+\n|a|\n+-+");
        view.layoutSubviews(100, 100);
        assertSame(view, a.getParent());
        assertNull(b.getParent());
        assertFalse(view.isBusy());
    }
}
