// Stand-in for Google Play services' com.google.android.gms.drive.MetadataChangeSet (play-services-drive, not
// served): metadata to set on a file of the local Drive (see Drive) when it is created or committed.
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps each field as a string (a date as its milliseconds) under its name; Drive.applyChangeSet
 * stores all but the title, which names the file.
 */
public final class MetadataChangeSet {

    public static final class Builder {

        private final Map<String, String> m_fields = new LinkedHashMap<String, String>();

        public Builder setTitle(String title) {
            m_fields.put("title", title);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            m_fields.put("mimeType", mimeType);
            return this;
        }

        public Builder setDescription(String description) {
            m_fields.put("description", description);
            return this;
        }

        public Builder setIndexableText(String text) {
            m_fields.put("indexableText", text);
            return this;
        }

        public Builder setStarred(boolean starred) {
            m_fields.put("starred", String.valueOf(starred));
            return this;
        }

        public Builder setLastViewedByMeDate(Date date) {
            m_fields.put("lastViewedByMeDate", String.valueOf(date.getTime()));
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(m_fields);
        }
    }

    final Map<String, String> m_fields;

    private MetadataChangeSet(Map<String, String> fields) {
        m_fields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
    }
}
