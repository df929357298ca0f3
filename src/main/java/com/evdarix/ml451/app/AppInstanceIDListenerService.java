/*
 * Push token listener that logs its lifecycle and, when the token is refreshed, restarts
 * registration. The registration service starts ten seconds later, the same delay AppActivity uses
 * at startup.
 */
package com.evdarix.ml451.app;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.evdarix.kioskcore.lib.push.KioskInstanceIDListenerService;

public class AppInstanceIDListenerService extends KioskInstanceIDListenerService {

    @Override
    public void onCreate() {
        Log.e("PUSH", "ON LISTENER CREATE");
        super.onCreate();
    }

    @Override
    public void onTokenRefresh() {
        Log.e("PUSH", "ON TOKEN REFRESH");

        final AppInstanceIDListenerService service = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Registration runs again so the refreshed token is registered.
                Intent registrationIntent = new Intent(service, AppRegistrationIntentService.class);
                startService(registrationIntent);
            }
        }, 10 * 1000);
    }
}
