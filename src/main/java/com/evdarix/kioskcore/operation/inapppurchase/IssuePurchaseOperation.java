/*
 * Buys an issue by one of three paths. In debug mode it registers the issue directly, with no
 * billing. With a consumable MID set it hands the purchase to ConsumableUseOperation. Otherwise it
 * runs billing through KioskCoreContext.purchase, registers the returned receipt with
 * RegisterIssueOperation, confirms the purchase, and only then reports success with the register
 * result. A failure at billing or at register is passed to triggerError.
 */
package com.evdarix.kioskcore.operation.inapppurchase;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;
import com.evdarix.kioskcore.operation.consumable.ConsumableUseOperation;

import java.util.Map;

public class IssuePurchaseOperation extends PurchaseOperation {
	
	/**
	 * When non-null, start uses up a consumable instead of billing.
	 */
	private String mConsumableMID;
	private String mIssueMID;
	private boolean mIsDebugMode = false;
	
    public IssuePurchaseOperation(Context context) { this(context, null); }
    public IssuePurchaseOperation(Context context, OperationCallback callback) {
        super(context, callback);
    }
    
    public String getConsumableMID() { return mConsumableMID; }
    public void setConsumableMID(String mid) { mConsumableMID = mid; }
    
    public String getIssueMID() { return mIssueMID; }
    public void setIssueMID(String mid) { mIssueMID = mid; }
    
    public void setDebugMode(boolean value) { mIsDebugMode = value; }
	public boolean getDebugMode() { return mIsDebugMode; }
    
    @Override
    public void start() {
    	
    	// The debug path skips billing and confirmation and sets no price on the register
    	// operation.
    	if(getDebugMode()) {
    		final RegisterIssueOperation registerOperation = new RegisterIssueOperation(getContext());
    		
            registerOperation.setProductIdentifier(getProductIdentifier());
            // The literal "-" is sent as the receipt because no billing has run.
            registerOperation.setReceipt("-");
            registerOperation.setIssueMid(getIssueMID());
            registerOperation.setPaymentServiceProvider(getPaymentServiceProvider());
            registerOperation.setCallback(new BaseOperationCallback() {
            	@Override
                public void onOperationSuccess(DefaultOperation op, Map<String, Object> info) {
                    triggerSuccess(info);
                }
            	
                @Override
                public void onOperationFailed(DefaultOperation op, Map<String, Object> info) {
                    triggerError(info);
                }
            });
            registerOperation.start();
    		
    	} else {
	    	getPointOfSale();
	    	final String productId = getProductIdentifier();
	    	
	        try {	      	
		 		// The consumable path wins over billing whenever a consumable MID is set.
		 		if (mConsumableMID != null)
		 		{
		 			final BaseOperationCallback consoCallback = new BaseOperationCallback() {
		
		 				@Override
		 				public void onOperationSuccess(DefaultOperation op, Map<String, Object> info) {
		 					Log.d("CONSO", "CONSO = OPERATION SUCCESS");
		 					triggerSuccess(info);
		 				}
		
		 				@Override
		 				public void onOperationFailed(DefaultOperation op, Map<String, Object> info) {
		 					Log.d("CONSO", "CONSO = OPERATION FAILED");
		 					triggerError(info);
		 				}
		
		 				// Progress is only logged and is not forwarded to this operation's
		 				// callback.
		 				@Override
		 				public void onOperationProgress(DefaultOperation op, long written, long all) {
		 					Log.d("CONSO", "CONSO = OPERATION PROGRESS");
		 				}
		 			};
		 			ConsumableUseOperation consoOperation = new ConsumableUseOperation(getContext(), consoCallback);
		 			consoOperation.setConsumableMID(mConsumableMID);
		 			consoOperation.setIssueMID(mIssueMID);
		 			consoOperation.start();
		 		
		 		} else {
			        // The payload encodes the issue, e.g. MID "42" gives "issue:42"; billing hands
			        // it back to onSuccess for confirmPurchase.
			        KioskCoreContext.defaultContext().purchase("issue:" + mIssueMID, productId,
			        	new KioskCoreContext.PurchaseCallback() {
		
			        		@Override
			        		public void onSuccess(final String payload, final String productIdentifier,
			        				Map<String, ?> info) {
		
			        			Log.i("MLKC", "Billing done, perform register...");
			        			// The receipt is read from the billing info map under "receipt"
			        			// and cast to String.
			        			String receipt = (String) info.get("receipt");
			        			
			        			// Product id and MID are read again from the fields when the
			        			// callback runs, not from the captured productId.
			        			String pid = getProductIdentifier();
			        			String mid = getIssueMID();
			        			final RegisterIssueOperation registerOperation =
			        					new RegisterIssueOperation(getContext());
			        			registerOperation.setProductIdentifier(pid);
			        			registerOperation.setReceipt(receipt);
			        			registerOperation.setIssueMid(mid);
			        			registerOperation.setPrice(KioskCoreContext.defaultContext()
			        					.getNormalizedPriceForProductIdentifier(pid));
			        			registerOperation.setPaymentServiceProvider(getPaymentServiceProvider());
			        			registerOperation.setCallback(new BaseOperationCallback() {
		
			        				@Override
			        	            public void onOperationSuccess(DefaultOperation op, final Map<String, Object> result) {
			        					Log.e("MLKC", "Confirm purchase...");
			        					// Confirmation starts only after register succeeds, and
			        					// the register result, not the confirm info, becomes the
			        					// success payload.
			        					KioskCoreContext.defaultContext().confirmPurchase(payload,
			        						productIdentifier, new KioskCoreContext.ConfirmPurchaseCallback() {
		
			        							@Override
			        							public void onSuccess(final String payload, final String productIdentifier,
			        					           Map<String, ?> info) {
			        							triggerSuccess(result);
			        						}
		
			        							@Override
			        							public void onFailure(String payload, String productIdentifier,
							        	                Map<String, ?> info) {
			        								// A confirm failure is only logged; this path calls
			        								// neither triggerSuccess nor triggerError.
			        								Log.e("MLKC", "Failed to confirm purchase");
			        							}
			        					});
			        				}
		
			        				@Override
			        	            public void onOperationFailed(DefaultOperation op, Map<String, Object> info) {
			        					triggerError(info);
			        				}
		
			        			});
			        			registerOperation.start();
			        		}
		
			        		@Override
			        		public void onFailure(String payload, String productIdentifier,
			        			Map<String, ?> info) {
			        			// The raw Map cast lets the wildcard-typed billing info reach
			        			// triggerError.
			        			triggerError((Map) info);
			        		}
			        	});
		 		}
	        } catch (Throwable e) {
	        	// Anything thrown while starting the consumable or billing call is reported with
	        	// code "unknown".
	        	triggerError("unknown", "Purchase failed because of invalid billing manager");
	        }
    	}
    }
}
