/*
 * Holds one room's fixed name, type and id, copied from a UserGroup, along with a mutable mute
 * flag and a list of participants matched by PID. Every method that walks or changes the list
 * locks on the list itself, so they exclude one another. getMembers hands out the live list
 * without locking, so callers that iterate it must synchronize on it too. Room kinds are
 * recognized by exact name-and-type pairs, while chat and breakout rooms are recognized by type
 * alone.
 */
package com.rendavo.android.mobileassistant.models;

import daldario.atlas3ccl.UserGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConferenceRoom {

    private final String m_roomName;
    private final String m_roomType;
    private final String m_roomID;
    /**
     * The flag is volatile so that a setMuted write on one thread is seen by isMuted on another
     * without locking.
     */
    private volatile boolean m_isMuted = false;

    private final ArrayList<ConferenceParticipant> m_members;

    /**
     * The group is dereferenced at once, so a null group throws NullPointerException. The member
     * list starts empty.
     */
    public ConferenceRoom(UserGroup group) {
        m_roomName = group.getName();
        m_roomType = group.getType();
        m_roomID = group.getId();

        m_members = new ArrayList<ConferenceParticipant>();
    }

    public String getRoomID() {
        return m_roomID;
    }

    /**
     * Returns the live list, not a copy, so caller changes affect this room; lock on it while
     * iterating.
     */
    public ArrayList<ConferenceParticipant> getMembers() {
        return m_members;
    }

    /**
     * Matches by PID equality, not object identity; a null member gives false.
     */
    public boolean hasMember(ConferenceParticipant member) {
        if (member == null) return false;

        synchronized (m_members) {
            for (ConferenceParticipant p : m_members) {
                if (p.getPID().equals(member.getPID())) return true;
            }

            return false;
        }
    }

    /**
     * Removes only the first entry whose PID matches, through the iterator so removing during the
     * walk does not throw ConcurrentModificationException; a null pid returns false.
     */
    public boolean removeParticipantById(String pid) {
        synchronized (m_members) {
            if (pid != null) {
                Iterator<ConferenceParticipant> it = m_members.iterator();

                while (it.hasNext()) {
                    if (it.next().getPID().equals(pid)) {
                        it.remove();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isMuted() {
        return m_isMuted;
    }

    public void setMuted(boolean muted) {
        m_isMuted = muted;
    }

    public String getName() {
        return m_roomName;
    }

    public String getType() {
        return m_roomType;
    }

    /**
     * Name and type must both match exactly and case-sensitively; for example, name "Main Room"
     * with type "main" is not the main room.
     */
    public boolean isMainRoom() {
        return m_roomName.equals("Main Room") && m_roomType.equals("Main");
    }

    public boolean isWaitingRoom() {
        return m_roomName.equals("Waiting Room") && m_roomType.equals("Waiting");
    }

    public boolean isModeratorRoom() {
        return m_roomName.equals("Moderator Room") && m_roomType.equals("Moderator");
    }

    public boolean isPresenterRoom() {
        return m_roomName.equals("Presenter Room") && m_roomType.equals("Presenter");
    }

    public boolean isCoModeratorRoom() {
        return m_roomName.equals("CoModerator Room") && m_roomType.equals("CoModerator");
    }

    /**
     * Builds a new list under the lock, so callers can iterate the result freely; the participant
     * objects themselves are shared.
     */
    public List<ConferenceParticipant> getAllWebOnlyParticipants() {
        List<ConferenceParticipant> partis = new ArrayList<ConferenceParticipant>();
        synchronized (m_members) {
            for (ConferenceParticipant p : m_members) {
                if (p.getIsWebOnly() && p.isVaildParticipant()) {
                    partis.add(p);
                }
            }

            return partis;
        }
    }

    public void clearMemebers() {
        synchronized (m_members) {
            m_members.clear();
        }
    }

    public boolean isChatRoom() {
        return m_roomType.equals("Chat");
    }

    public boolean isSubRoom() {
        // Case-insensitive substring test, so types such as "Breakout3" or "BREAKOUT" both count.
        return m_roomType.toLowerCase().contains("breakout");
    }

    public ConferenceParticipant getParticipantById(String activePID) {

        if (activePID != null) {
            synchronized (m_members) {
                for (ConferenceParticipant p : m_members) {
                    if (p.getPID().equals(activePID)) {
                        return p;
                    }
                }
            }
        }

        return null;
    }

    /**
     * True when sizes match and each member's PID appears in otherMembers. For example, room {a,b}
     * against [b,a] gives true, while [a,c] stops at b and gives false. Two empty lists give true,
     * because mismatch starts false.
     */
    public boolean matchesMembers(List<String> otherMembers) {

        synchronized (m_members) {
            if (m_members.size() != otherMembers.size()) return false;

            boolean mismatch = false;
            for (ConferenceParticipant p : m_members) {
                String pid = p.getPID();
                mismatch = true;

                Iterator<String> oit = otherMembers.iterator();
                while (oit.hasNext()) {
                    if (pid.equals(oit.next())) {
                        mismatch = false;
                        break;
                    }
                }

                if (mismatch) break;
            }

            return !mismatch;
        }
    }

    /**
     * Snapshot of the PIDs in list order, with capacity preset to the member count.
     */
    public List<String> getAllMemberIds() {
        synchronized (m_members) {
            List<String> ids = new ArrayList<String>(m_members.size());
            for (ConferenceParticipant p : m_members) {
                ids.add(p.getPID());
            }

            return ids;
        }
    }

}
