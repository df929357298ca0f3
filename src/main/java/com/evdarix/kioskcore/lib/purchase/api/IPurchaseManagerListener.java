/*
 * Receives the outcomes of IPurchaseManager operations as success and failure callback pairs
 * carrying loosely typed data maps; purchase callbacks also carry a product id and userDatas
 * matching purchase's arguments, and prices arrive keyed by product id.
 */
package com.evdarix.kioskcore.lib.purchase.api;

import java.util.Map;

public interface IPurchaseManagerListener {

    void onInitializeSuccess(Map<String,?> datas);

    void onInitializeFailure(Map<String,?> datas);

    void onRestoreTransactionsSuccess(Map<String,?> datas);

    void onRestoreTransactionsFailure(Map<String,?> datas);

    void onPricesRetrieved(Map<String,IPurchaseManager.PriceInfo> prices);

    void onPurchaseSuccess(String productId, String userDatas, Map<String,?> datas);

    void onPurchaseFailure(String productId, String userDatas, Map<String,?> datas);

    void onPurchaseConfirmSuccess(String productId, String userDatas, Map<String,?> datas);

    void onPurchaseConfirmFailure(String productId, String userDatas, Map<String,?> datas);

}
