/*
 * Orders conference participants by display-name text, falling back to PID when the names match,
 * and returns 0 for participants equal per equals. It calls methods on both arguments directly, so
 * both must be non-null.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

public class ParticipantComparatorByName implements Comparator<ConferenceParticipant> {

    @Override
    public int compare(ConferenceParticipant part1, ConferenceParticipant part2) {
        int value = 0;

        final String part1Display = part1.getDisplayName().toString();
        final String part2Display = part2.getDisplayName().toString();

        if (!part1.equals(part2)) {
            value = part1Display.compareTo(part2Display);
            if (value == 0) {
                // Two different participants shown under the same name are ordered by PID, so
                // neither reads as equal.
                value = part1.getPID().compareTo(part2.getPID());
            }
        }

        return value;
    }

}
