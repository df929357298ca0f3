/*
 * Loads subscription terms from the platform, keeps them in mTerms, and publishes them under the
 * target with each term's store price attached as "inapp". interact registers a RefreshTermAsset
 * observer and starts fetchTerms, but only on its first call. fetchTerms stores the new terms,
 * writes them at once, fires load, and then starts a ProductPriceRetrieveOperation for the first
 * product id of each term. A refresh that carries prices goes to updateTerms, which rewrites the
 * held terms with the prices ProductPrice holds at that moment.
 */
package com.evdarix.ml451.core.dashboard.session.assets;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPrice;
import com.evdarix.kioskcore.operation.inapppurchase.ProductPriceRetrieveOperation;
import com.evdarix.ml451.core.additions.Booleans;
import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.NotificationCenter;
import com.evdarix.ml451.core.session.SessionAsset;
import com.evdarix.ml451.core.session.SessionBridge;
import com.evdarix.ml451.core.widget.base.WidgetView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The subscription terms on sale, from the platform's "term"/"retrieve" call (with the product
 * ids of the providers named by the "with_product_ids" param), under "<target>.terms". Each term gets "inapp" (the store price of its first product id, as the issue
 * asset does for issues) once the prices arrive. "RefreshTermAsset" with prices updates them; a
 * bare "RefreshTermAsset" fetches the terms again.
 */
public class TermSessionAsset extends SessionAsset {

    /**
     * Replaced as a whole on each fetch and changed in place by writeTerms. It is read and written
     * only inside runnables queued on the task manager.
     */
    private List<Map<String, Object>> mTerms = new ArrayList<Map<String, Object>>();

    @Override
    public void interact(SessionBridge bridge, Map<String, Object> params, WidgetView widget, String channel) {
        if (getBridge() != null) {
            return;
        }
        super.interact(bridge, params, widget, channel);

        observeNotification("RefreshTermAsset", new NotificationCenter.NotificationObserver(this) {
            @Override
            public void run(Object object) {
                // A notification whose object is a map with a non-null "prices" entry only
                // re-prices the terms already held. Any other object, including null, fetches the
                // terms again.
                if (object instanceof Map && ((Map) object).get("prices") != null) {
                    updateTerms();
                } else {
                    fetchTerms();
                }
            }
        });

        fetchTerms();
    }

    private void fetchTerms() {
        NotificationCenter.defaultCenter().post("BeginActivity");
        APIRequest request = new APIRequest(new APIRequest.APIRequestCallback() {
            @Override
            public void onRequestSuccess(APIRequest apireq, final Map<String, Object> result) {
                NotificationCenter.defaultCenter().post("EndActivity");
                getTaskManager().add(new Runnable() {
                    @Override
                    public void run() {
                        List<Map<String, Object>> terms = new ArrayList<Map<String, Object>>();
                        List<String> productIdentifiers = new ArrayList<String>();
                        if (result.get("value") instanceof List) {
                            for (Map<String, Object> term : (List<Map<String, Object>>) result.get("value")) {
                                terms.add((Map<String, Object>) DeepCopy.of(term));
                                // A term with a missing or empty product_ids list contributes no
                                // id here and later gets no inapp entry from writeTerms.
                                if (term.get("product_ids") instanceof List && ((List) term.get("product_ids")).size() > 0) {
                                    productIdentifiers.add((String) ((List) term.get("product_ids")).get(0));
                                }
                            }
                        }
                        // Terms are written before any price lookup starts, so the first write
                        // carries only what ProductPrice already holds.
                        mTerms = terms;
                        writeTerms();
                        triggerWidgetEvent("load", null);

                        // The price lookup is skipped when no term has a product id.
                        if (productIdentifiers.size() > 0) {
                            ProductPriceRetrieveOperation operation = new ProductPriceRetrieveOperation(getActivity());
                            operation.setProductIdentifiers(productIdentifiers);
                            operation.start();
                        }
                    }
                }, false);
            }

            @Override
            public void onRequestFailed(APIRequest apireq, Map<String, Object> error) {
                NotificationCenter.defaultCenter().post("EndActivity");
                triggerWidgetEvent("error", Maps.asMap("error", error));
            }
        });
        request.setService("term");
        request.setMethod("retrieve");
        // with_product_ids is passed as given, and it is null when the param is absent.
        request.setParams(Maps.asMap("with_product_ids", mParams.get("with_product_ids")));
        request.execute();
    }

    /**
     * Writes the terms with the prices ProductPrice holds now.
     */
    private void updateTerms() {
        // The work is deferred to the same task manager that processes the fetch results.
        getTaskManager().add(new Runnable() {
            @Override
            public void run() {
                writeTerms();
            }
        }, false);
    }

    private void writeTerms() {
        // For example, a term with product_ids [p1, p2] gets inapp for p1 only, and p2 is never
        // looked up.
        for (Map<String, Object> term : mTerms) {
            if (term.get("product_ids") instanceof List && ((List) term.get("product_ids")).size() > 0) {
                term.put("inapp", ProductPrice.getInstance().getProductForProductIdentifier((String) ((List) term.get("product_ids")).get(0)));
            }
        }
        // Every write, including a price-only update, sets loaded to 1 and stores the terms with
        // their booleans turned into decimals.
        getSession().putAll(Maps.asMap(
                getPrefixedKey("terms"), Booleans.withBoolAsDecimal(DeepCopy.of(mTerms)),
                getPrefixedKey("loaded"), BigDecimal.ONE));
    }
}
