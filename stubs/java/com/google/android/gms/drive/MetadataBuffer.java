// Stand-in for Google Play services' com.google.android.gms.drive.MetadataBuffer (play-services-drive, not served):
// the metadata a listing or query found.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps its own copy of the entries; release just empties it.
 */
public class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> m_entries;

    MetadataBuffer(List<Metadata> entries) {
        m_entries = new ArrayList<Metadata>(entries);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return m_entries.iterator();
    }

    public void release() {
        m_entries.clear();
    }

    @Override
    public String toString() {
        StringBuilder titles = new StringBuilder("MetadataBuffer[");
        for (Metadata metadata : m_entries) {
            titles.append(titles.length() > 15 ? ", " : "").append(metadata.getTitle());
        }
        return titles.append(']').toString();
    }
}
