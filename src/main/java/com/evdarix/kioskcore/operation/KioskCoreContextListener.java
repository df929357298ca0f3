/*
 * Receives library changes, per-issue status and progress, and retrieved prices; KioskCoreContext
 * forwards the purchase manager's prices here.
 */
package com.evdarix.kioskcore.operation;

import com.evdarix.kioskcore.lib.purchase.api.IPurchaseManager;
import com.evdarix.kioskcore.library.Library;

import java.util.Map;

public interface KioskCoreContextListener {
    void onLibraryChanged(Library library);
    void onIssueStatusChanged(String issueId);
    void onIssueProgressChanged(String issueId, float progress);
    void onPricesRetrieved(Map<String, IPurchaseManager.PriceInfo> pricesInfo);
}
