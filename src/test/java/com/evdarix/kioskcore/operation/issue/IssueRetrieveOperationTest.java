/*
 * Runs IssueRetrieveOperation for the version "ver-weekly-en" with a pdf format filter, a December
 * date range and prices, and checks which issues come back, in what order, and their price,
 * releases and right fields.
 */
package com.evdarix.kioskcore.operation.issue;

import static org.junit.Assert.assertEquals;

import com.evdarix.kioskcore.KioskTestSupport;
import com.evdarix.ml451.core.additions.Lists;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IssueRetrieveOperationTest {

    @Rule
    public final KioskTestSupport kiosk = new KioskTestSupport();

    @Test
    public void aVersionsIssuesAreFilteredByDateAndFormat() throws Exception {
        IssueRetrieveOperation operation = new IssueRetrieveOperation(kiosk.activity);
        operation.setVersionMID("ver-weekly-en");
        operation.setAcceptFormats(Lists.asList("pdf"));
        operation.setStartDate("2026-12-01");
        operation.setEndDate("2026-12-31");
        operation.setWithPrice(true);

        List<Map<String, Object>> issues = (List<Map<String, Object>>) KioskTestSupport.run(operation).result.get("value");

        // No. 104 has no pdf release; No. 101 is dated before the start.
        assertEquals(2, issues.size());
        assertEquals("iss-w-103", issues.get(0).get("mid"));
        assertEquals("iss-w-102", issues.get(1).get("mid"));
        // With setWithPrice the price is a plain string such as "4.99", and only the pdf release
        // is kept.
        assertEquals("4.99", issues.get(1).get("price"));
        assertEquals(1, ((List<?>) issues.get(1).get("releases")).size());
        // has_right is false because no purchase is made in this test.
        assertEquals(false, issues.get(1).get("has_right"));
    }
}
