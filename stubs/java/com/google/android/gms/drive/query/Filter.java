// Stand-in for Google Play services' com.google.android.gms.drive.query.Filter (play-services-drive, not served): a
// condition on one metadata field, made by Filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filter {

    private final SearchableField m_field;
    private final Object m_value;

    Filter(SearchableField field, Object value) {
        m_field = field;
        m_value = value;
    }

    boolean matches(Metadata metadata) {
        return m_value.equals(m_field.valueOf(metadata));
    }
}
