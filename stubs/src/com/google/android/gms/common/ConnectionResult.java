/*
 * Stand-in for Google Play Services' ConnectionResult, which no package registry here serves.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
