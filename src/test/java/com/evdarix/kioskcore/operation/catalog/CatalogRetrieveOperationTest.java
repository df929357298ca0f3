/*
 * Runs CatalogRetrieveOperation and CategoryRetrieveOperation against the KioskServer through
 * KioskTestSupport.run and walks the returned "value" trees: titles hold "versions", versions hold
 * "issues", and categories hold title mids.
 */
package com.evdarix.kioskcore.operation.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdarix.kioskcore.KioskTestSupport;
import com.evdarix.kioskcore.operation.category.CategoryRetrieveOperation;
import com.evdarix.ml451.core.additions.Lists;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CatalogRetrieveOperationTest {

    @Rule
    public final KioskTestSupport kiosk = new KioskTestSupport();

    @Test
    public void theCatalogGivesATitlesVersionsAndLatestIssues() throws Exception {
        // The filters are set before start: only "iosv3" releases, titles in "cat-news", at most
        // two issues per version, product ids for "google-play", and a result that goes down to
        // issue level.
        CatalogRetrieveOperation operation = new CatalogRetrieveOperation(kiosk.activity);
        operation.setAcceptFormats(Lists.asList("iosv3"));
        operation.setCategories(Lists.asList("cat-news"));
        operation.setIssuesByVersion(2);
        operation.setWithProductIds(Lists.asList("google-play"));
        operation.setDepth("issue");

        KioskTestSupport.Outcome outcome = KioskTestSupport.run(operation);

        assertNull(outcome.error);
        List<Map<String, Object>> titles = (List<Map<String, Object>>) outcome.result.get("value");
        assertEquals(1, titles.size());
        assertEquals("The Sample Weekly", titles.get(0).get("title"));
        List<Map<String, Object>> versions = (List<Map<String, Object>>) titles.get(0).get("versions");
        assertEquals("ver-weekly-en", versions.get(0).get("mid"));
        List<Map<String, Object>> issues = (List<Map<String, Object>>) versions.get(0).get("issues");
        // setIssuesByVersion(2) caps the list, with "iss-w-104" first and the next issue carrying
        // the product id "sample.issue.w103".
        assertEquals(2, issues.size());
        assertEquals("iss-w-104", issues.get(0).get("mid"));
        assertEquals(Lists.asList("sample.issue.w103"), issues.get(1).get("product_ids"));
    }

    @Test
    public void categoriesComeWithTheirTitles() throws Exception {
        CategoryRetrieveOperation operation = new CategoryRetrieveOperation(kiosk.activity);
        // With depth 2 and titles on, the second category is expected to be "cat-leisure" with the
        // single title mid "title-monthly".
        operation.setDepth(2);
        operation.setWithTitles(true);

        List<Map<String, Object>> categories = (List<Map<String, Object>>) KioskTestSupport.run(operation).result.get("value");

        assertEquals(2, categories.size());
        assertEquals("cat-leisure", categories.get(1).get("mid"));
        assertEquals(Lists.asList("title-monthly"), categories.get(1).get("titles"));
    }
}
