/*
 * Base for operations that make API calls. The constructor reads auth, point of sale, device ID,
 * members and main member from KioskCoreContext once, and setters may then override each of them.
 * sendRequest packs these values into an APIRequest and passes its outcome to triggerSuccess or
 * triggerError, which come from DefaultOperation. Replacing a value in the context later does not
 * change an operation that already exists.
 */
package com.evdarix.kioskcore.apirequest;

import android.content.Context;

import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DefaultAPIOperation extends DefaultOperation {

	private APIRequestAuthInfo mAuth;
	private String mPointOfSale;
	private String mDeviceID;
	private List<Map<String, Object>> mMembers;
	private String mMainMember;
	
	public DefaultAPIOperation(Context context, OperationCallback callback) {
		super(context, callback);

		KioskCoreContext defaultContext = KioskCoreContext.defaultContext();
		mAuth = new APIRequestAuthInfo();
		mAuth.setBasicAuth(defaultContext.getBasicAuth());
		mAuth.setBusinness(defaultContext.getBusiness());
		mPointOfSale = defaultContext.getPointOfSale();
		mDeviceID = defaultContext.getDeviceID();
		mMembers = defaultContext.getMembers();
		mMainMember = defaultContext.getMainMember();
	}

	public APIRequestAuthInfo getAuth() {
		return mAuth;
	}

	public void setAuth(APIRequestAuthInfo mAuth) {
		this.mAuth = mAuth;
	}
	
	public String getPointOfSale() {
		return mPointOfSale;
	}

	public void setPointOfSale(String pointOfSale) {
		this.mPointOfSale = pointOfSale;
	}

	public String getDeviceID() {
		return mDeviceID;
	}

	public void setDeviceID(String deviceId) {
		this.mDeviceID = deviceId;
	}

	/**
	 * Returns each member's mid in order, with null for a member that has none, and an empty list
	 * when members are null.
	 */
	public List<String> getMemberMIDs() {
		List<String> result = new ArrayList<String>();
		
		if (getMembers() != null) {
			for (Map<String, Object> map : getMembers()) {
				result.add((String)map.get("mid"));
			}
		}
		
		return result;
	}
	
	public List<Map<String, Object>> getMembers() {
		return mMembers;
	}

	public void setMembers(List<Map<String, Object>> mMembers) {
		this.mMembers = mMembers;
	}

	public String getMainMember() {
		return mMainMember;
	}

	public void setMainMember(String mainMember) {
		this.mMainMember = mainMember;
	}

	/**
	 * Sends one call with this operation's auth, point of sale, device id and members, and passes
	 * the call's result map on as success, or its error map as failure.
	 */
	protected void sendRequest(String service, String method, Map<String, Object> params) {
		try {
			APIRequest send = new APIRequest();
			send.setService(service);
			send.setMethod(method);
			send.setPointOfSale(getPointOfSale());
			send.setAuth(getAuth());
			send.setDeviceId(getDeviceID());
			// Both keys are written into the caller's own map, changing it in place. A null params
			// throws here and is reported through triggerError. Since APIRequest merges params
			// last, these keys also override any top-level key of the same name.
			params.put("members", getMemberMIDs());
			params.put("main_member", getMainMember());
			send.setParams(params);
			send.setCallback(new APIRequest.APIRequestCallback() {
				@Override
				public void onRequestSuccess(APIRequest request, Map<String, Object> result) {
					triggerSuccess(result);
				}

				@Override
				public void onRequestFailed(APIRequest request, Map<String, Object> error) {
					triggerError(error);
				}
			});
			// execute returns at once; the callbacks above run later on the main thread, after the
			// worker finishes.
			send.execute();
		} catch (Throwable e) {
			triggerError(e);
		}
	}
}
