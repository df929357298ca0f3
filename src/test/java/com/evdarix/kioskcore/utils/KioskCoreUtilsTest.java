package com.evdarix.kioskcore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KioskCoreUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedValuesLoadBackWholeAndNullRemovesThem() {
        List<Object> formats = Lists.asList("iosv3", "pdf");
        KioskCoreUtils.save(context, "kReleaseFormat", formats);
        KioskCoreUtils.save(context, "kNumberOfIssuesLimitation", 24);
        assertEquals(formats, KioskCoreUtils.load(context, "kReleaseFormat"));
        assertEquals(new BigDecimal(24), KioskCoreUtils.load(context, "kNumberOfIssuesLimitation"));

        KioskCoreUtils.save(context, "kReleaseFormat", null);
        assertNull(KioskCoreUtils.load(context, "kReleaseFormat"));
    }

    @Test
    public void userDefaultsKeepInternalAndGlobalValuesApart() {
        Map<String, Object> member = Maps.asMap("login", "ann", "password", "secret");
        UserDefaults.save(context, "member", member);
        UserDefaults.saveGlobal(context, "DeviceID", "device-1");

        assertEquals(member, UserDefaults.load(context, "member"));
        assertEquals("device-1", UserDefaults.loadGlobal(context, "DeviceID"));
        assertNull(UserDefaults.load(context, "DeviceID"));
        assertNull(UserDefaults.loadGlobal(context, "member"));
    }
}
