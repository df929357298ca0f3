/*
 * Supplies the push sender id to the base registration service, read by reflection from the app's
 * string resources.
 */
package com.evdarix.ml451.app;

import com.evdarix.kioskcore.lib.push.KioskRegistrationIntentService;
import com.evdarix.ml451.app.R;

import java.lang.reflect.Field;

public class AppRegistrationIntentService extends KioskRegistrationIntentService {

    @Override
    protected String getSenderId() {

        String senderId;

        try {

            // Resolved by name at runtime, so a build without the "gcm_defaultSenderId" resource
            // still compiles and falls into the catch.
            Field field = R.string.class.getDeclaredField("gcm_defaultSenderId");
            // The field is static, so the argument passed to getInt is ignored.
            int id = field.getInt(field);
            String value = getString(id);
            senderId = value;
        }

        catch (Throwable t) {

            t.printStackTrace();
            // Any lookup failure yields a null sender id instead of an exception.
            senderId = null;
        }

        return senderId;
    }
}
