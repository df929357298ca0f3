package com.evdarix.kioskcore.operation.right;

import static org.junit.Assert.assertEquals;

import com.evdarix.kioskcore.KioskTestSupport;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.ml451.core.additions.Maps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RightRetrieveOperationTest {

    @Rule
    public final KioskTestSupport kiosk = new KioskTestSupport();

    private List<Map<String, Object>> rights() throws Exception {
        return (List<Map<String, Object>>) KioskTestSupport.run(new RightRetrieveOperation(kiosk.activity)).result.get("value");
    }

    @Test
    public void aMembersRightsAreWhatItWasGranted() throws Exception {
        assertEquals(0, rights().size());

        KioskCoreContext.defaultContext().addMember("alice", Maps.<String, Object>asMap("mid", "mem-alice"));
        List<Map<String, Object>> titles = rights();

        assertEquals(1, titles.size());
        List<Map<String, Object>> versions = (List<Map<String, Object>>) titles.get(0).get("versions");
        List<Map<String, Object>> issues = (List<Map<String, Object>>) versions.get(0).get("issues");
        assertEquals(1, issues.size());
        assertEquals("iss-w-101", issues.get(0).get("mid"));
        assertEquals("2026-11-26", issues.get(0).get("date"));
    }
}
