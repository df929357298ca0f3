package com.google.android.gms.gcm;

/**
 * STAND-IN for Play services' GoogleCloudMessaging: only the scope under which InstanceID hands
 * out push tokens.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
