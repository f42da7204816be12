/*
 * Keeps the conference's participant model: a flat list of every participant, a map of rooms keyed
 * by room id, and a separate list of participants in error mode. addConferenceRoom registers rooms
 * and records the ids of the main, waiting, moderator, presenter and co-moderator rooms from each
 * room's own flags, which the typed room getters later read back. The local and moderator
 * participants are stored only as PIDs and are looked up again in the full list on every call. The
 * full list and the error list are locked by synchronizing on the list objects themselves, while
 * room member lists come from ConferenceRoom.getMembers and are changed in place.
 */
package com.rendavo.android.mobileassistant.models;

import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ParticipantManager {
    /**
     * Indexes accepted by getParticipantListForSubConference; each one picks a room by fixed name
     * and type strings, not by room id.
     */
    public static final int MAIN_ROOM_IDX = 0;
    public static final int MODERATOR_ROOM_IDX = 1;
    public static final int PRESENTER_ROOM_IDX = 2;
    public static final int COMODERATOR_ROOM_IDX = 3;
    /**
     * The waiting room is -1 so the other rooms keep 0 to 3.
     */
    public static final int WAITING_ROOM_IDX = -1;

    /**
     * Participants put into error mode; disconnectAllErrorParticipants aborts that mode for each
     * entry and then empties the list.
     */
    private final ArrayList<ConferenceParticipant> m_errorParticipants = new ArrayList();
    /**
     * PID of the local participant; getLocalParticipant looks it up in the full list, so it yields
     * null once that participant has left the list.
     */
    private String m_localParticipantID = null;
    /**
     * Moderator PID, read by getLeaderParticipant, getModeratorName and isParticipantLeader.
     */
    private String m_moderatorID = null;
    /**
     * Special-room ids are set by addConferenceRoom from the room's flags and cleared by
     * removeConferenceRoom; a later room with the same flag replaces the earlier id.
     */
    private String m_mainRoomId = null;
    private String m_waitingRoomId = null;
    private String m_moderatorRoomId = null;
    /**
     * Fallback name that getModeratorName returns when the moderator PID does not match any listed
     * participant.
     */
    private String m_moderatorName = null;
    private String m_comoderatorRoomId = null;
    private String m_presenterRoomId = null;
    private ConferenceParticipant m_appsharePart = null;
    /**
     * Every known participant in the order added; addParticipantToTheFullList keeps it free of
     * duplicates as judged by equals.
     */
    private final ArrayList<ConferenceParticipant> m_participantArray = new ArrayList<>();
    /**
     * Rooms keyed by room id; as a ConcurrentHashMap it can be iterated while rooms are added or
     * removed without a ConcurrentModificationException.
     */
    private final Map<String, ConferenceRoom> m_conferenceRooms = new ConcurrentHashMap<>();



    /**
     * Package-private, so only classes in this package can create instances.
     */
    ParticipantManager(){

    }


    public ConferenceParticipant getAppSharePart() {
        return m_appsharePart;
    }

    public void setAppSharePart(ConferenceParticipant m_appsharePart) {
        this.m_appsharePart = m_appsharePart;
    }

    //used to move the information from the dvc orrect PID to the location it should be!
    public void moveCodecInfo(String codecID, String secondID){ //must be a codec
        // Only the codec label is carried over: when the first participant's codec contains dvc,
        // ignoring case, and the second has none, the second is marked dvc-2. Both PIDs must match
        // listed participants, because getParticipant returns null for an unknown PID.
        if(codecID !=null){
            ConferenceParticipant codecPart = getParticipant(codecID);
            ConferenceParticipant secondPart = getParticipant(secondID);
            if(codecPart.getCurrentAudioCodec().toLowerCase().contains("dvc")
                    && secondPart.getCurrentAudioCodec().isEmpty()){
                secondPart.setCurrentAudioCodec("dvc-2"); // its a dvc device - must be 2 client!
            }
        }
    }

    public Map<String, ConferenceRoom> getConferenceRooms() {
        return m_conferenceRooms;
    }

    public ArrayList<ConferenceParticipant> getFullParticipantList() {
        return m_participantArray;
    }

    /**
     * Scans the full list for an exact PID match and returns the first hit. A null or empty PID
     * returns null without taking the lock.
     */
    public ConferenceParticipant getParticipant(String a_pid) {
        ConferenceParticipant cp = null;
        if (a_pid != null && a_pid.length() != 0) {
            synchronized(m_participantArray) {
                Iterator participantIter = m_participantArray.iterator();

                while(participantIter.hasNext()) {
                    ConferenceParticipant p = (ConferenceParticipant)participantIter.next();
                    if ((p.getPID()).equals(a_pid)) {
                        cp = p;
                        break;
                    }
                }

                return cp;
            }
        } else {
            return null;
        }
    }

    /**
     * Maps an index constant to a room by name and type; for example MODERATOR_ROOM_IDX looks for
     * a room named Moderator Room of type Moderator. An unknown index returns null rather than an
     * empty list.
     */
    public ArrayList<ConferenceParticipant> getParticipantListForSubConference(int roomId) {
        ArrayList subConference;
        switch(roomId) {
            case WAITING_ROOM_IDX:
                subConference = this.getParticipantListForRoom("Waiting Room", "Waiting");
                break;
            case MAIN_ROOM_IDX:
                subConference = this.getParticipantListForRoom("Main Room", "Main");
                break;
            case MODERATOR_ROOM_IDX:
                subConference = this.getParticipantListForRoom("Moderator Room", "Moderator");
                break;
            case PRESENTER_ROOM_IDX:
                subConference = this.getParticipantListForRoom("Presenter Room", "Presenter");
                break;
            case COMODERATOR_ROOM_IDX:
                subConference = this.getParticipantListForRoom("CoModerator Room", "CoModerator");
                break;
            default:
                subConference = null;
        }

        return subConference;
    }

    /**
     * Takes the first room whose name and type both match, ignoring case, and returns a new list
     * holding only its members that pass isVaildParticipant. When no room matches, the result is
     * an empty list, and changing the result never alters the room.
     */
    private ArrayList<ConferenceParticipant> getParticipantListForRoom(String name, String type) {
        ArrayList<ConferenceParticipant> members = new ArrayList();
        ArrayList validMembers = new ArrayList();
        synchronized(m_conferenceRooms) {
            Iterator iter = m_conferenceRooms.entrySet().iterator();

            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                ConferenceRoom room = (ConferenceRoom)entry.getValue();
                String roomName = room.getName();
                String typeName = room.getType();
                if (roomName.equalsIgnoreCase(name) && typeName.equalsIgnoreCase(type)) {
                    members = room.getMembers();
                    break;
                }
            }

            // When no room matched, this loop runs over the empty list created above.
            iter = members.iterator();

            while(iter.hasNext()) {
                ConferenceParticipant participant = (ConferenceParticipant)iter.next();
                if (participant.isVaildParticipant()) {
                    validMembers.add(participant);
                }
            }

            return validMembers;
        }
    }

    /**
     * Unlike getParticipantListForSubConference, this returns the room's own member list
     * unfiltered, so changes to it alter the room. An unknown id gives null.
     */
    public ArrayList<ConferenceParticipant> getParticipantListForRoomById(String roomId) {
        ArrayList participantsList;
        ConferenceRoom room = m_conferenceRooms.get(roomId);
        if(room != null) {
            participantsList = room.getMembers();
        } else {
            participantsList = null;
        }

        return participantsList;
    }

    /**
     * Adds to the room's member list in place. Returns false for a null argument, an unknown room,
     * a null member list, or a participant already present by equals. The full list is not
     * touched.
     */
    public boolean addParticipantToRoom(String roomId, ConferenceParticipant participant) {
        boolean added = false;
        if(participant != null && roomId != null) {
            ConferenceRoom room = m_conferenceRooms.get(roomId);
            if(room != null) {
                ArrayList members = room.getMembers();
                if(members != null && !members.contains(participant)) {
                    added = members.add(participant);
                }
            }
        }

        return added;
    }

    /**
     * True only when the room exists and its list held the participant; the full list and other
     * rooms keep it.
     */
    public boolean removeParticipantFromRoom(String roomId, ConferenceParticipant participant) {
        boolean removed = false;
        if(participant != null && roomId != null) {
            ConferenceRoom room = m_conferenceRooms.get(roomId);
            if(room != null) {
                ArrayList members = room.getMembers();
                if(members != null) {
                    removed = members.remove(participant);
                }
            }
        }

        return removed;
    }

    public boolean addParticipantToTheFullList(ConferenceParticipant participant) {
        boolean added = false;
        // The contains check and the add run under one lock, so two threads cannot both add the
        // same participant.
        synchronized(m_participantArray) {
            if(!m_participantArray.contains(participant)) {
                added = m_participantArray.add(participant);
            }
        }

        return added;
    }

    public boolean removeParticipantFromTheFullList(ConferenceParticipant participant) {
        // Forgets the stored local PID when it is the same string object as this participant's
        // PID, so getLocalParticipant no longer finds it.
        if (participant.getPID() ==m_localParticipantID)
            m_localParticipantID = null;
        // Removal matches by equals, under the same lock that additions use; room memberships are
        // left to removeParticipantFromAllRooms.
        synchronized(m_participantArray) {
            return m_participantArray.remove(participant);
        }
    }

    /**
     * Removes by PID from every room, including chat rooms, but leaves the full list unchanged.
     */
    public void removeParticipantFromAllRooms(ConferenceParticipant participant) {
        Iterator roomIter = this.getConferenceRooms().values().iterator();

        while(roomIter.hasNext()) {
            ConferenceRoom room = (ConferenceRoom)roomIter.next();
            if(room != null) {
                room.removeParticipantById(participant.getPID());
            }
        }

    }

    public ConferenceRoom getRoomById(String roomID) {
        return m_conferenceRooms.get(roomID);
    }

    /**
     * Returns the first chat room whose members satisfy ConferenceRoom.matchesMembers. Map
     * iteration order is unspecified, so with several matches any one may come back; null when
     * none match.
     */
    public ConferenceRoom getChatRoomMatching(List<String> members) {
        Iterator roomIter = this.getConferenceRooms().values().iterator();

        while(roomIter.hasNext()) {
            ConferenceRoom room = (ConferenceRoom)roomIter.next();
            if(room.isChatRoom() && room.matchesMembers(members)) {
                return room;
            }
        }

        return null;
    }

    /**
     * Null when no moderator PID is set or the moderator is not in the full list.
     */
    public ConferenceParticipant getLeaderParticipant() {
        return this.getParticipant(m_moderatorID);
    }

    public void setModeratorID(String moderatorID) {
        m_moderatorID = moderatorID;
    }

    public String getModeratorID() {
        return m_moderatorID;
    }

    /**
     * Prefers the listed moderator's display name and swaps the local txtMe label for txtYou. When
     * the moderator cannot be found, it falls back to the name given to setModeratorName.
     */
    public String getModeratorName() {
        ConferenceParticipant moderator = this.getParticipant(m_moderatorID);
        String moderatorName = moderator != null?moderator.getDisplayName().toString():null;
        if(moderatorName != null && moderatorName.equals(AppClass.getContext().getString(R.string.txtMe))) {
            moderatorName = AppClass.getContext().getString(R.string.txtYou);
        }

        if(moderatorName == null) {
            moderatorName = m_moderatorName;
        }

        return moderatorName;
    }

    void setModeratorName(String moderatorName) {
        m_moderatorName = moderatorName;
    }

    /**
     * A room whose flags say both main and moderator, for example, is recorded under both ids.
     * Null ids or rooms are ignored, and re-adding under an existing id replaces that room.
     */
    public void addConferenceRoom(String roomId, ConferenceRoom room) {
        if(roomId != null && room != null) {
            m_conferenceRooms.put(roomId, room);
            if (room.isMainRoom()) {
                m_mainRoomId = roomId;
            }

            if (room.isWaitingRoom()) {
                m_waitingRoomId = roomId;
            }

            if(room.isModeratorRoom()) {
                m_moderatorRoomId = roomId;
            }

            if(room.isPresenterRoom()) {
                m_presenterRoomId = roomId;
            }

            if(room.isCoModeratorRoom()) {
                m_comoderatorRoomId = roomId;
            }
        }

    }

    /**
     * Clears any special-room id equal to this one before dropping the room, so no stored id
     * outlives its room. An unknown id does nothing.
     */
    public void removeConferenceRoom(String roomId) {
        if(m_conferenceRooms.containsKey(roomId)) {
            if(m_mainRoomId != null && roomId.equals(m_mainRoomId)) {
                m_mainRoomId = null;
            }

            if(m_waitingRoomId != null && roomId.equals(m_waitingRoomId)) {
                m_waitingRoomId = null;
            }

            if(m_moderatorRoomId != null && roomId.equals(m_moderatorRoomId)) {
                m_moderatorRoomId = null;
            }

            if(m_presenterRoomId != null && roomId.equals(m_presenterRoomId)) {
                m_presenterRoomId = null;
            }

            if(m_comoderatorRoomId != null && roomId.equals(m_comoderatorRoomId)) {
                m_comoderatorRoomId = null;
            }

            m_conferenceRooms.remove(roomId);
        }

    }

    /**
     * False when no moderator room is registered; otherwise ConferenceRoom.hasMember decides
     * membership.
     */
    public boolean isParticipantInModeratorRoom(ConferenceParticipant participant) {
        ConferenceRoom room = this.getModeratorRoom();
        return room != null?room.hasMember(participant):false;
    }

    public boolean isParticipantInMainRoom(ConferenceParticipant participant) {
        ConferenceRoom room = this.getMainRoom();
        return room != null?room.hasMember(participant):false;
    }

    public boolean isParticipantInWaitingRoom(ConferenceParticipant participant) {
        ConferenceRoom room = this.getWaitingRoom();
        return room != null?room.hasMember(participant):false;
    }

    /**
     * True only when a non-empty moderator PID is set and equals the participant's PID; a null
     * participant gives false.
     */
    public boolean isParticipantLeader(ConferenceParticipant participant) {
        return participant != null && m_moderatorID != null && m_moderatorID.length() > 0?m_moderatorID.equals(participant.getPID()):false;
    }

    /**
     * Null when no main room was added or its id is no longer in the map.
     */
    public ConferenceRoom getMainRoom() {
        return m_mainRoomId != null && m_conferenceRooms.containsKey(m_mainRoomId)?m_conferenceRooms.get(m_mainRoomId):null;
    }

    public ConferenceRoom getWaitingRoom() {
        return m_waitingRoomId != null && m_conferenceRooms.containsKey(m_waitingRoomId)?m_conferenceRooms.get(m_waitingRoomId):null;
    }

    public ConferenceRoom getModeratorRoom() {
        return m_moderatorRoomId != null && m_conferenceRooms.containsKey(m_moderatorRoomId)?m_conferenceRooms.get(m_moderatorRoomId):null;
    }

    public ConferenceRoom getCoModeratorRoom() {
        return m_comoderatorRoomId != null && m_conferenceRooms.containsKey(m_comoderatorRoomId)?m_conferenceRooms.get(m_comoderatorRoomId):null;
    }

    public ConferenceRoom getPresenterRoom() {
        return m_presenterRoomId != null && m_conferenceRooms.containsKey(m_presenterRoomId)?m_conferenceRooms.get(m_presenterRoomId):null;
    }

    /**
     * Collects every chat room in the map's iteration order; empty when there are none.
     */
    public List<ConferenceRoom> getAllChatRooms() {
        ArrayList chatRooms = new ArrayList();
        Iterator roomIdIter = m_conferenceRooms.keySet().iterator();

        while(roomIdIter.hasNext()) {
            String roomId = (String)roomIdIter.next();
            ConferenceRoom room = m_conferenceRooms.get(roomId);
            if(room.isChatRoom()) {
                chatRooms.add(room);
            }
        }

        return chatRooms;
    }

    /**
     * Lists main, waiting and chat rooms that contain the local participant and have at least one
     * member; empty when the local participant is not found.
     */
    public List<ConferenceRoom> getAllRoomsContainingMe() {
        ConferenceParticipant localPart = this.getLocalParticipant();
        ArrayList roomsContainingMe = new ArrayList();
        if(localPart != null && m_conferenceRooms != null) {
            Iterator roomIdIter = m_conferenceRooms.keySet().iterator();

            while(roomIdIter.hasNext()) {
                String roomId = (String)roomIdIter.next();
                ConferenceRoom room = m_conferenceRooms.get(roomId);
                if(room.hasMember(localPart) && (room.isMainRoom() || room.isWaitingRoom() || room.isChatRoom()) && room.getMembers().size() > 0) {
                    roomsContainingMe.add(room);
                }
            }
        }

        return roomsContainingMe;
    }

    /**
     * Empties the full list and every room's member list but keeps the rooms themselves and all
     * stored ids.
     */
    public void clearAllParticipants() {
        synchronized(m_participantArray) {
            m_participantArray.clear();
        }
        Iterator roomIter = m_conferenceRooms.values().iterator();

        while(roomIter.hasNext()) {
            ConferenceRoom room = (ConferenceRoom)roomIter.next();
            room.clearMemebers();
        }

    }

    /**
     * A null participant leaves the previous local PID in place.
     */
    public void setLocalParticipantID(ConferenceParticipant participant) {
        if(participant != null) {
            m_localParticipantID = participant.getPID();
        }

    }

    public ConferenceParticipant getLocalParticipant() {
        return this.getParticipant(m_localParticipantID);
    }

    /**
     * Aborts error mode for each entry and then empties the list, all under its lock, so nothing
     * can be added partway through.
     */
    public void disconnectAllErrorParticipants() {
        synchronized(m_errorParticipants) {
            Iterator participantIter = m_errorParticipants.iterator();

            while(participantIter.hasNext()) {
                ConferenceParticipant participant = (ConferenceParticipant)participantIter.next();
                participant.abortErrorParticipantMode();
            }

            m_errorParticipants.clear();
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList<ConferenceParticipant> getErrorParticipants() {
        synchronized(m_errorParticipants) {
            return m_errorParticipants;
        }
    }

    /**
     * There is no duplicate check, so a participant added twice is aborted twice by
     * disconnectAllErrorParticipants.
     */
    public void addErrorParticipant(ConferenceParticipant participant) {
        synchronized(m_errorParticipants) {
            m_errorParticipants.add(participant);
        }
    }

    public void removeErrorParticipant(ConferenceParticipant participant) {
        synchronized(m_errorParticipants) {
            m_errorParticipants.remove(participant);
        }
    }

    /**
     * Waiting-room members come first when includeWaiting is set, then main-room members; no other
     * room is read. A member is kept when it is valid, its connection type ordinal is at least
     * that of matchingConnectionType, and it is remote or includeLocal is set. For example, with
     * includeLocal false the local participant is always skipped.
     */
    public Vector<ConferenceParticipant> getParticipantsMatchingConditions(boolean includeWaiting, boolean includeLocal, ConferenceParticipant.ConnectionType matchingConnectionType) {
        Vector<ConferenceParticipant> listOfParticipants = new Vector();
        ConferenceRoom tmpRoom;
        if(includeWaiting) {
            tmpRoom = this.getWaitingRoom();
            if(tmpRoom != null) {
                Iterator waitingIter = tmpRoom.getMembers().iterator();

                while(waitingIter.hasNext()) {
                    ConferenceParticipant participant = (ConferenceParticipant)waitingIter.next();
                    // The ordinal test depends on the declaration order of ConnectionType: a
                    // constant declared later counts as meeting any earlier one.
                    if(participant.getConnectionType().ordinal() >= matchingConnectionType.ordinal() && participant.isVaildParticipant() && (participant.isLocal() && includeLocal || !participant.isLocal())) {
                        listOfParticipants.add(participant);
                    }
                }
            }
        }

        tmpRoom = this.getMainRoom();
        if(tmpRoom != null) {
            Iterator mainIter = tmpRoom.getMembers().iterator();

            while(mainIter.hasNext()) {
                ConferenceParticipant participant = (ConferenceParticipant)mainIter.next();
                if(participant.getConnectionType().ordinal() >= matchingConnectionType.ordinal() && participant.isVaildParticipant() && (participant.isLocal() && includeLocal || !participant.isLocal())) {
                    listOfParticipants.add(participant);
                }
            }
        }

        return listOfParticipants;
    }
}
