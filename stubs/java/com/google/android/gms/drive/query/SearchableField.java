// Stand-in for Google Play services' com.google.android.gms.drive.query.SearchableField (play-services-drive, not
// served): the metadata fields a Query can filter on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField {

    public static final SearchableField TITLE = new SearchableField() {
        @Override
        Object valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    abstract Object valueOf(Metadata metadata);
}
