/*
 * Orders conference participants for display. Nulls go last, then leaders before others, then the
 * local participant before remote ones, then by full name, and finally by PID. Participants equal
 * per equals compare as 0. Leader status comes from the current MeetingControl's
 * ParticipantManager, fetched on each comparison.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Comparator;

public class ParticipantComparatorByAttribute implements Comparator<ConferenceParticipant> {

    @Override
    public int compare(ConferenceParticipant part1, ConferenceParticipant part2) {
        final ParticipantManager participantManager = MeetingControl.getInstance().getParticipantManager();
        int value = 0;

        if (part1 == null && part2 == null) {
            return 0;
        } else if (part1 == null) {
            // For example, compare(null, p) returns 1, so p sorts ahead of the null entry.
            return 1;
        } else if (part2 == null) {
            return -1;
        }

        final String part1Name = part1.getName().toString();
        final String part2Name = part2.getName().toString();

        // A leader sorts before a non-leader; when both or neither are leaders the checks below
        // decide.
        final boolean part1Leader = participantManager.isParticipantLeader(part1);
        if (part1Leader != participantManager.isParticipantLeader(part2)) {
            return part1Leader ? -1 : 1;
        }

        if (part1.isLocal() != part2.isLocal()) {
            return part1.isLocal() ? -1 : 1;
        }

        if (!part1.equals(part2)) {
            value = part1Name.compareTo(part2Name);
            if (value == 0) {
                // Two distinct participants with the same name are still ordered by PID, so
                // neither reads as equal.
                value = part1.getPID().compareTo(part2.getPID());
            }
        }

        return value;
    }
}
