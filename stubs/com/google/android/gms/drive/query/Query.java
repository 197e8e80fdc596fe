/*
 * Stand-in for Google Play services' com.google.android.gms.drive.query.Query: the filters added to
 * it, all of which an entry must match.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Query {

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = Collections.unmodifiableList(new ArrayList<Filter>(filters));
    }

    /** The conjunction of the query's filters. */
    public Filter getFilter() {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter filter : filters) {
                    if (!filter.matches(metadata)) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public String toString() {
                return filters.toString();
            }
        };
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            if (filter == null) {
                throw new NullPointerException("filter must not be null");
            }
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}
