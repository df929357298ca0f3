/*
 * Checks that the device functions answer from the screen of the last activity built. The test
 * switches Robolectric qualifiers from a portrait phone at mdpi to a landscape tablet at xhdpi and
 * rebuilds the activity after each change.
 */
package com.evdarix.ml451.core.widget.engine.functions.device;

import static com.evdarix.ml451.core.widget.engine.functions.FunctionCalls.d;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.widget.engine.functions.FunctionCalls;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceDynamicFunctionsTest {

    private static final BigDecimal YES = BigDecimal.ONE;
    private static final BigDecimal NO = BigDecimal.ZERO;

    private final FunctionCalls f = new FunctionCalls();

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void functionsFollowTheScreen() {
        // DeviceInfo reads the screen of the current activity.
        Robolectric.buildActivity(ML451Activity.class).setup();
        // A screen 360dp wide counts as a phone, and mdpi density is not retina.
        assertEquals(NO, f.call("tablet"));
        assertEquals(YES, f.call("phone"));
        assertEquals(NO, f.call("retina"));
        assertEquals(YES, f.call("portrait"));
        assertEquals(NO, f.call("landscape"));
        // The ratio is height over width: 640 / 360 = 1.7777778.
        assertEquals(d("1.7777778"), f.call("ratio"));
        // Without a retina screen, at2x returns the path unchanged.
        assertEquals("img/cover.png", f.call("at2x", "img/cover.png"));

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-xhdpi");
        // A new activity is built so that the new qualifiers take effect before the functions read
        // the screen again.
        Robolectric.buildActivity(ML451Activity.class).setup();

        assertEquals(YES, f.call("tablet"));
        assertEquals(NO, f.call("phone"));
        assertEquals(YES, f.call("retina"));
        assertEquals(NO, f.call("portrait"));
        assertEquals(YES, f.call("landscape"));
        // In landscape the ratio is 800 / 1280 = 0.625.
        assertEquals(d("0.625"), f.call("ratio"));
        assertEquals("img/cover@2x.png", f.call("at2x", "img/cover.png"));
        // The dot in "v1.2" belongs to a directory, not to the file name, so "@2x" is appended at
        // the end.
        assertEquals("v1.2/cover@2x", f.call("at2x", "v1.2/cover"));
        // A missing argument gives null.
        assertNull(f.call("at2x"));

        // The platform answers are fixed: yes for android and no for ios.
        assertEquals(YES, f.call("android"));
        assertEquals(NO, f.call("ios"));
    }
}
