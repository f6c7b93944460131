/*
 * Stand-in for Google Play Services' Task, which no package registry here serves.
 * The geofencing stand-in does its work before it returns, so its tasks are already complete.
 */
package com.google.android.gms.tasks;

/**
 * Has no members here, unlike Play Services' Task, which offers results and listeners.
 */
public abstract class Task<TResult> {
}
