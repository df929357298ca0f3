/*
 * Makes AppActivity the activity that push notifications open.
 */
package com.evdarix.ml451.app;

import android.content.Intent;

import com.evdarix.kioskcore.lib.push.KioskGcmListenerService;

public class AppGcmListenerService extends KioskGcmListenerService {

    @Override
    protected Intent getRootActivityIntent() {

        return new Intent(this, AppActivity.class);
    }
}
