/*
 * Buys a subscription term. It runs billing with the payload "term:" plus the term MID, registers
 * the returned receipt with RegisterTermOperation, confirms the purchase, and then reports success
 * with the register result. Unlike the issue purchase, it has no debug or consumable path and sets
 * no price. A failure at billing or at register goes to triggerError.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.util.Map;

public class TermPurchaseOperation extends PurchaseOperation {
	private String mTermMID;
   public TermPurchaseOperation(Context context) {this(context, null); }
   public TermPurchaseOperation(Context context, OperationCallback callback) { super(context, callback); }
   
   public String getTermMID() { return mTermMID; }
   public void setTermMID(String mid) { mTermMID = mid; }
   
   @Override
   public void start() {
       getPointOfSale();
       final String productId = getProductIdentifier();
       Log.d("MLKioskCore", " ProductId =" + getProductIdentifier());
       Log.d("MLKioskCore", "TermMID =" + mTermMID);
       try {
	        // The payload encodes the term, e.g. MID "7" gives "term:7"; billing returns it to
	        // onSuccess for confirmPurchase.
	        KioskCoreContext.defaultContext().purchase("term:" + mTermMID, productId,
	                new KioskCoreContext.PurchaseCallback() {
	            @Override
	            public void onSuccess(final String payload, final String productIdentifier,
	                    Map<String, ?> info) {

	                Log.i("MLKC", "Billing done, perform register...");
	                // The receipt is read from the billing info under "receipt" and sent unchanged
	                // to the register operation.
	                String receipt = (String) info.get("receipt");
	                // Product id and MID are read again from the fields when billing completes.
	                String pid = getProductIdentifier();
	                String mid = getTermMID();
	                final RegisterTermOperation registerOperation =
	                        new RegisterTermOperation(getContext());
	                registerOperation.setProductIdentifier(pid);
	                registerOperation.setReceipt(receipt);
	                registerOperation.setTermMid(mid);
	                registerOperation.setPaymentServiceProvider(getPaymentServiceProvider());
	                registerOperation.setCallback(new BaseOperationCallback() {

	                    @Override
	                    public void onOperationSuccess(DefaultOperation op, final Map<String, Object> result) {
	                        Log.e("MLKC", "Confirm purchase...");
	                        // Confirmation runs only after register succeeds, using the payload
	                        // and product identifier billing returned.
	                        KioskCoreContext.defaultContext().confirmPurchase(payload,
	                                productIdentifier, new KioskCoreContext.ConfirmPurchaseCallback() {

	                            @Override
	                            public void onSuccess(final String payload,
	                                    final String productIdentifier,
	                                    Map<String, ?> info) {
	                                // The register result, not the confirm info, is the success
	                                // payload.
	                                triggerSuccess(result);
	                            }

	                            @Override
	                            public void onFailure(String payload,
	                            		String productIdentifier,
	                                    Map<String, ?> info) {
	                                // A confirm failure is only logged; neither success nor error
	                                // is reported on this path.
	                                Log.e("MLKC", "Failed to confirm purchase");
	                            }
	                        });
	                    }

	                    @Override
	                    public void onOperationFailed(DefaultOperation op,
	                            Map<String, Object> info) {
	                        triggerError(info);
	                    }

	                });
	                registerOperation.start();
	            }

	            @Override
	            public void onFailure(String payload, String productIdentifier, Map<String, ?> info) {
	                // The raw Map cast passes the wildcard-typed billing info to triggerError.
	                triggerError((Map) info);
	            }

	        });
       } catch (Throwable e) {
           // Anything thrown while starting the billing call is reported with code "unknown".
           triggerError("unknown", "Purchase failed because of invalid billing manager");
       }
   }
}
