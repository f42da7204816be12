// Stand-in for Google Play services' com.google.android.gms.drive.query.Filters (play-services-drive, not served):
// makes the Filters of a Query.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter eq(SearchableField field, Object value) {
        return new Filter(field, value);
    }
}
