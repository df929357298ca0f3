package com.evdarix.kioskcore.operation.inapppurchase;

import android.util.Base64;

import com.evdarix.stubs.playbilling.PlayBillingService;

import net.arnx.jsonic.JSON;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Test code only: the billing stand-in with its payment step answered paid, each purchase signed
 * with the test's private key, whose public half the test hands to the app.
 */
class PaidPlayBillingService extends PlayBillingService {

    private PrivateKey mSigningKey;

    PaidPlayBillingService() throws java.io.IOException {
        super();
    }

    /** Purchases are paid from now on, signed with this key. */
    void setPaid(PrivateKey signingKey) {
        mSigningKey = signingKey;
    }

    @Override
    protected String[] pay(String packageName, String sku, String developerPayload) {
        if (mSigningKey == null) {
            return null;
        }
        Map<String, Object> purchase = new LinkedHashMap<String, Object>();
        purchase.put("orderId", "TEST." + UUID.randomUUID());
        purchase.put("packageName", packageName);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", developerPayload);
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        String data = JSON.encode(purchase);
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mSigningKey);
            signer.update(data.getBytes("UTF-8"));
            return new String[]{data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
