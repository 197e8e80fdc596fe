/* Stand-in for Google Play services' com.google.android.gms.drive.query.Filters (eq, as used). */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters {

    private Filters() {
    }

    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        if (field == null || value == null) {
            throw new NullPointerException("field and value must not be null");
        }
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(field.valueIn(metadata));
            }

            @Override
            public String toString() {
                return field + " = " + value;
            }
        };
    }
}
