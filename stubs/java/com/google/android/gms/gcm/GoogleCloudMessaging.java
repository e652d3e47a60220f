/*
 * Stand-in for Google Play services' GoogleCloudMessaging (a plain stand-in, not the real
 * library).
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
