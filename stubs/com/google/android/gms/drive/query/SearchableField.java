/*
 * Stand-in for Google Play services' com.google.android.gms.drive.query.SearchableField: the
 * metadata fields a query can test (the ones the app uses).
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField<T> {

    public static final SearchableField<String> TITLE = new SearchableField<String>("title");
    public static final SearchableField<Boolean> TRASHED = new SearchableField<Boolean>("trashed");

    private final String name;

    private SearchableField(String name) {
        this.name = name;
    }

    /** This field's value in the entry's metadata. */
    Object valueIn(Metadata metadata) {
        if (this == TITLE) {
            return metadata.getTitle();
        }
        return metadata.isTrashed();
    }

    @Override
    public String toString() {
        return name;
    }
}
