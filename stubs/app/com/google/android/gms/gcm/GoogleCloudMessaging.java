package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm is not served): only
 * the scope that RegistrationIntentService hands to InstanceID.getToken.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
