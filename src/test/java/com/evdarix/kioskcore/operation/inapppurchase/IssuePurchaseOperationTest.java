/*
 * Exercises in-app purchases end to end. setUp installs a PaidPlayBillingService and makes an RSA
 * key pair. startBilling sets a context listener, initialises the Google Play purchase manager
 * with a public key and waits for prices, and buy runs an IssuePurchaseOperation whose outcome the
 * tests check together with the rights RightRetrieveOperation then reports. Payment succeeds only
 * after setPaid hands the store the private key, and the key given to the app decides whether its
 * signatures verify.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.evdarix.kioskcore.KioskTestSupport;
import com.evdarix.kioskcore.library.Library;
import com.evdarix.kioskcore.lib.purchase.GooglePlayPurchaseManager;
import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManager;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.KioskCoreContextListener;
import com.evdarix.kioskcore.operation.right.RightRetrieveOperation;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.stubs.playbilling.PlayBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IssuePurchaseOperationTest {

    @Rule
    public final KioskTestSupport kiosk = new KioskTestSupport();
    private PaidPlayBillingService store;
    private KeyPair storeKeys;
    /**
     * Every onPricesRetrieved call is added here, so tests can count the calls as well as wait for
     * the first one.
     */
    private final List<Map<String, IPurchaseManager.PriceInfo>> pricesCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Installed before any billing starts; tearDown installs null so the next test does not
        // reuse this store.
        store = new PaidPlayBillingService();
        PlayBillingService.install(store);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The private half signs purchases once setPaid is called; publicKey() hands the public
        // half to the app.
        generator.initialize(1024);
        storeKeys = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        PlayBillingService.install(null);
    }

    /** Hands the store dialog's result to the purchase manager, as the dashboard does. */
    public static class BillingHostActivity extends Activity {
        /**
         * Forwards every activity result, whatever its request code, to the purchase manager's
         * handleActivityResult.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            ((GooglePlayPurchaseManager) KioskCoreContext.defaultContext().getPurchaseManager()).handleActivityResult(requestCode, resultCode, data);
        }
    }

    /** Starts billing as the dashboard does, with prices going to ProductPrice. */
    private void startBilling(String publicKey, String... productIds) throws Exception {
        // Set before the price request so that its result reaches this listener; the three other
        // callbacks are not needed here.
        KioskCoreContext.defaultContext().setListener(new KioskCoreContextListener() {
            @Override public void onLibraryChanged(Library library) { }
            @Override public void onIssueStatusChanged(String issueId) { }
            @Override public void onIssueProgressChanged(String issueId, float progress) { }

            @Override
            public void onPricesRetrieved(Map<String, IPurchaseManager.PriceInfo> prices) {
                // Each price is also copied into ProductPrice, which the assertions read.
                pricesCalls.add(prices);
                for (String id : prices.keySet()) {
                    ProductPrice.getInstance().setPriceInfoForProductIdentifier(id, prices.get(id));
                }
            }
        });
        // The manager is hosted by a separate BillingHostActivity, so store results come back
        // through its onActivityResult; the public key is what purchase signatures are checked
        // against.
        KioskCoreContext.defaultContext().initPurchaseManager(Robolectric.buildActivity(BillingHostActivity.class).setup().get(), publicKey);
        KioskCoreContext.defaultContext().getPurchaseManager().initialize();
        ProductPriceRetrieveOperation prices = new ProductPriceRetrieveOperation(kiosk.activity);
        prices.setProductIdentifiers(Lists.asList((Object[]) productIds));
        prices.start();
        // Returns once the first price callback has run, and that one call may cover several
        // product ids.
        KioskTestSupport.waitFor("prices", () -> !pricesCalls.isEmpty());
    }

    private String publicKey() {
        // The X.509 encoding of the public key, in Base64 without line breaks.
        return Base64.encodeToString(storeKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private KioskTestSupport.Outcome buy(String issueMid, String productId) throws Exception {
        IssuePurchaseOperation purchase = new IssuePurchaseOperation(kiosk.activity);
        purchase.setIssueMID(issueMid);
        purchase.setProductIdentifier(productId);
        return KioskTestSupport.run(purchase);
    }

    /**
     * Flattens the rights tree, from titles to versions to issues, into one list of issue maps.
     */
    private List<Map<String, Object>> ownedIssues() throws Exception {
        List<Map<String, Object>> issues = new ArrayList<>();
        for (Map<String, Object> title : (List<Map<String, Object>>) KioskTestSupport.run(new RightRetrieveOperation(kiosk.activity)).result.get("value")) {
            for (Map<String, Object> version : (List<Map<String, Object>>) title.get("versions")) {
                issues.addAll((List<Map<String, Object>>) version.get("issues"));
            }
        }
        return issues;
    }

    @Test
    public void pricesReachProductPriceOnceAndNormalize() throws Exception {
        startBilling(publicKey(), "sample.issue.w102", "sample.issue.w104", "sample.issue.unknown");

        // All three ids arrive in a single call; "sample.issue.unknown" is still recorded, with
        // status Invalid.
        assertEquals(1, pricesCalls.size());
        assertEquals("€4.99", ProductPrice.getInstance().getProductForProductIdentifier("sample.issue.w102").get("price"));
        assertEquals(ProductPrice.PriceStatus.Invalid, ProductPrice.getInstance().getStatusForProductIdentifier("sample.issue.unknown"));
        // The normalised form puts the amount before the currency code, as in "4.99EUR";
        // "sample.issue.w104" gives "0.05EUR".
        assertEquals("4.99EUR", KioskCoreContext.defaultContext().getNormalizedPriceForProductIdentifier("sample.issue.w102"));
        assertEquals("0.05EUR", KioskCoreContext.defaultContext().getNormalizedPriceForProductIdentifier("sample.issue.w104"));
    }

    @Test
    public void anUnpaidPurchaseRegistersNothing() throws Exception {
        // Without setPaid the store's pay step returns null, which the operation reports as a
        // purchase that did not end with a payment.
        startBilling(publicKey(), "sample.issue.w102");

        KioskTestSupport.Outcome outcome = buy("iss-w-102", "sample.issue.w102");

        assertTrue(((String) outcome.error.get("message")).contains("did not end with a payment"));
        assertEquals(0, ownedIssues().size());
    }

    @Test
    public void aPaidPurchaseIsRegisteredAndGivesTheRight() throws Exception {
        startBilling(publicKey(), "sample.issue.w102");
        store.setPaid(storeKeys.getPrivate());

        KioskTestSupport.Outcome outcome = buy("iss-w-102", "sample.issue.w102");

        assertNull(outcome.error);
        // The result's "value" carries the normalised price of the bought product.
        assertEquals("4.99EUR", ((Map<?, ?>) outcome.result.get("value")).get("price"));
        assertEquals("iss-w-102", ownedIssues().get(0).get("mid"));
        // Confirming consumed the purchase at the store.
        assertEquals(0, store.getPurchases("inapp").size());
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyDoesNotPass() throws Exception {
        // A second, unrelated key pair: the app gets its public key while the store still signs
        // with storeKeys, so verification must fail and no right is granted.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        startBilling(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP), "sample.issue.w102");
        store.setPaid(storeKeys.getPrivate());

        KioskTestSupport.Outcome outcome = buy("iss-w-102", "sample.issue.w102");

        assertTrue(((String) outcome.error.get("message")).contains("Signature verification failed"));
        assertEquals(0, ownedIssues().size());
    }

    @Test
    public void aConsumableUseGrantsTheIssueAndOneTheMembersDontHoldFails() throws Exception {
        // A member "alice" is added first. Buying with "cons-alice-credits" succeeds, while
        // "cons-someone-elses" fails with code "1003" on the same operation object, reused after
        // its mids are changed.
        KioskCoreContext.defaultContext().addMember("alice", Maps.<String, Object>asMap("mid", "mem-alice"));
        IssuePurchaseOperation purchase = new IssuePurchaseOperation(kiosk.activity);
        purchase.setIssueMID("iss-w-102");
        purchase.setConsumableMID("cons-alice-credits");
        assertNull(KioskTestSupport.run(purchase).error);

        purchase.setIssueMID("iss-w-103");
        purchase.setConsumableMID("cons-someone-elses");
        assertEquals("1003", KioskTestSupport.run(purchase).error.get("code"));

        assertEquals(2, ownedIssues().size());
    }

    @Test
    public void aPaidTermIsRegistered() throws Exception {
        // A term purchase goes through the same billing path with a term mid; four owned issues
        // are expected once it is registered.
        startBilling(publicKey(), "sample.term.weekly.month");
        store.setPaid(storeKeys.getPrivate());
        TermPurchaseOperation term = new TermPurchaseOperation(kiosk.activity);
        term.setTermMID("term-weekly-month");
        term.setProductIdentifier("sample.term.weekly.month");

        KioskTestSupport.Outcome outcome = KioskTestSupport.run(term);

        assertNull(outcome.error);
        assertEquals(4, ownedIssues().size());
    }
}
