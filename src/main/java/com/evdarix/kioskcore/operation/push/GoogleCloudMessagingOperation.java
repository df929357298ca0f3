/*
 * Registers a push token with the backend by sending one APIRequest to the "push" service's
 * "register" method. The request carries the operation's point of sale, auth and device id, the
 * provider fixed to "google_play", and the token and app package name as extra parameters. The
 * request's success or failure callback is forwarded to triggerSuccess or triggerError.
 */
package com.evdarix.kioskcore.operation.push;

import android.content.Context;
import android.util.Log;

import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.apirequest.DefaultAPIOperation;
import com.evdarix.kioskcore.operation.DefaultOperation;
import com.evdarix.ml451.core.additions.Maps;

import java.util.HashMap;
import java.util.Map;

public class GoogleCloudMessagingOperation extends DefaultAPIOperation {
	private String mToken;
	private String mPackageName;
	private static final String TAG = "KC_PUSH";

	public GoogleCloudMessagingOperation(Context inContext, DefaultOperation.OperationCallback inCallbackListener, String inToken) {
		super(inContext, inCallbackListener);

		this.mToken = inToken;
		// The package name is captured once at construction, so app_id in every registration is
		// the package of the Context passed in here.
		this.mPackageName = inContext.getPackageName();
	}

	@Override
	public void start() {
		// Anything thrown while building or executing the request, checked or not, is reported
		// through triggerError instead of escaping start.
		try {
			APIRequest network = new APIRequest();
			network.setService("push");
			network.setMethod("register");
			String pos = this.getPointOfSale();
			Log.d(TAG, "POS: "+pos);
			network.setPointOfSale(pos);
			network.setAuth(this.getAuth());
			network.setDeviceId(this.getDeviceID());
			network.setParams(Maps.asMap(
                    "push_provider",
                    "google_play"
            ));
			Map<String, Object> extraParams = new HashMap<>();
			// A null token or package name is sent as an empty string, so the extra-parameter map
			// never holds a null value.
			extraParams.put("token", this.mToken != null ? this.mToken : "");
			extraParams.put("app_id", this.mPackageName != null ? this.mPackageName : "");
			extraParams.put("sandbox", false);
			network.setExtraParams(extraParams);
			network.setCallback(new APIRequest.APIRequestCallback() {
				@Override
				public void onRequestSuccess(APIRequest request, Map<String, Object> info) {
					GoogleCloudMessagingOperation.this.triggerSuccess(info);
				}

				@Override
				public void onRequestFailed(APIRequest request, Map<String, Object> info) {
					GoogleCloudMessagingOperation.this.triggerError(info);
				}
			});
			network.execute();
		} catch (Throwable e) {
			this.triggerError(e);
		}
	}
}
