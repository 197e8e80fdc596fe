/*
 * Stand-in for Google Play services' com.google.android.gms.drive.query.Filter: a condition on an
 * entry's metadata (matches is this stand-in's own way to evaluate it).
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {

    boolean matches(Metadata metadata);
}
