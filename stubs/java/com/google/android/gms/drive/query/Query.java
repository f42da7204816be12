// Stand-in for Google Play services' com.google.android.gms.drive.query.Query (play-services-drive, not served):
// the filters a file of the local Drive (see Drive) must all meet.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public class Query {

    public static class Builder {

        private final List<Filter> m_filters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            m_filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(m_filters);
        }
    }

    private final List<Filter> m_filters;

    private Query(List<Filter> filters) {
        m_filters = new ArrayList<Filter>(filters);
    }

    /** True when metadata meets every filter; the stand-in's own evaluation. */
    public boolean matches(Metadata metadata) {
        for (Filter filter : m_filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }
}
