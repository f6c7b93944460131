/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil, which no package registry here serves.
 * The stand-ins in this folder are the services, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Always SUCCESS here, unlike Play Services, which checks the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
