/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (only await(),
 * the one member the app uses). The stand-ins do their work when the call is made, so await()
 * returns at once.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract R await();
}
