/*
 * Process-wide singleton cache of product prices keyed by product identifier. Each entry is a map
 * with a "status" string and, when valid, a "price" string. Status strings convert to and from
 * PriceStatus, and any unknown string maps to None. A ConcurrentHashMap backs the cache so it can
 * be read and written from several threads.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManager;
import com.evdarix.ml451.core.additions.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductPrice {
	

    public enum PriceStatus {
        Valid(1),
        Invalid(2),
        Progress(3),
        None(4);

        private int code;

        private PriceStatus(int value) {
            code = value;
        }

        public int getCode() {
            return code;
        }
    }
	
	private static final ProductPrice sInstance = new ProductPrice();
    /**
     * ConcurrentHashMap rejects null keys, so a null identifier throws in get and put.
     */
    private Map<String, Map<String, Object>> mProducts = new ConcurrentHashMap<String, Map<String, Object>>();
    public static ProductPrice getInstance() { return sInstance; }

    private ProductPrice() {}

    public PriceStatus getStatusForString(String statusString) {
        // Matching is case-sensitive: "valid" gives Valid, while "VALID" or null gives None.
        return "invalid".equals(statusString) ? PriceStatus.Invalid
                : "valid".equals(statusString) ? PriceStatus.Valid
                : "progress".equals(statusString) ? PriceStatus.Progress
                : PriceStatus.None;
    }

    public String getStringForStatus(PriceStatus status) {
        return status == PriceStatus.Invalid ? "invalid"
                : status == PriceStatus.Valid ? "valid"
                : status == PriceStatus.Progress ? "progress"
                : "none";
    }

    public PriceStatus getStatusForProductIdentifier(String identifier) {
        Map<String, Object> product = mProducts.get(identifier);
        // A missing product or a missing status both give None.
        return product != null && product.get("status") != null ? getStatusForString((String) product.get("status")) : PriceStatus.None;
    }

    public Map<String, Object> getProductForProductIdentifier(String identifier) {
        // Returns null for an identifier that has not been cached.
        return mProducts.get(identifier);
    }

    public void setPriceInfoForProductIdentifier(String identifier, IPurchaseManager.PriceInfo priceInfo) {
        // Each call replaces the whole entry, so an invalid result drops any price stored earlier.
        if (priceInfo.valid) {
            mProducts.put(identifier, Maps.asMap(new Object[]{"price",
                priceInfo.priceString, "status", getStringForStatus(PriceStatus.Valid)}));

        } else {
            mProducts.put(identifier, Maps.asMap(new Object[]{"status", getStringForStatus(PriceStatus.Invalid)}));
        }
    }
	
}
