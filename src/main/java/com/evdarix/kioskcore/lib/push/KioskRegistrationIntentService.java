package com.evdarix.kioskcore.lib.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.evdarix.kioskcore.apirequest.APIRequest;
import com.evdarix.kioskcore.operation.KioskCoreContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

public abstract class KioskRegistrationIntentService extends IntentService {

    //
    // constants
    //

    private static final String TAG = "PUSH_KC" ;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    private static final String[] TOPICS = {"global", "mlkc"};
    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public KioskRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("PUSH", "ON HANDLE INTENT" )  ;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getSenderId(),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token received");

            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // If an exception happens while fetching the new token or updating our registration data
            // on a third-party server, this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    //
    // push registration
    //

    /**
     * Persist registration to third-party servers.
     * <p/>
     * Modify this method to associate the user's GCM registration token with any server-side account
     * maintained by your application.
     *
     * @param token The new token.
     */
    protected void sendRegistrationToServer(final String token) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (KioskCoreContext.defaultContext() != null && KioskCoreContext.defaultContext().getPointOfSale() != null && KioskCoreContext.defaultContext().getPointOfSale().length() != 0){
        APIRequest apiRequest = new APIRequest(new APIRequest.APIRequestCallback()  {

            @Override
            public void onRequestSuccess(APIRequest apiRequest, Map<String, Object> result) {
                Log.e("PUSH", "REGISTER SUCCESS: " + JSON.encode(result, true));
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
            }

            @Override
            public void onRequestFailed(APIRequest apiRequest, Map<String, Object> result) {
                Log.e("PUSH", "REGISTER FAILURE" + JSON.encode(result, true));
            }

        });

            apiRequest.setService("push");
            apiRequest.setMethod("register");

            Map<String, Object> paramsRequest = new HashMap<String, Object>();
            paramsRequest.put("push_provider", "google_play");
            apiRequest.setParams(paramsRequest);

            Map<String, Object> extraParams = new HashMap<String, Object>();
            extraParams.put("token", token);
            extraParams.put("app_id", getPackageName());
            extraParams.put("sandbox", false);
            apiRequest.setExtraParams(extraParams);

            apiRequest.execute();
        } else {
            Log.e("PUSH", "DON'T REGISTER YET BECAUSE KC CONTEXT IS NULL");
        }
    }


    //
    // private
    //

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    //
    // push registration
    //

    protected abstract String getSenderId();

}
