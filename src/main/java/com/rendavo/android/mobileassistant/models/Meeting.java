/*
 * Wraps one calendar event, and optionally one of its instances, as a meeting that screens can
 * read, edit and persist. Every constructor leaves m_event non-null, creating an empty
 * CalendarEvent when the instance or event cannot be loaded, and m_eventID is -1 for such unsaved
 * events. Most getters and setters pass straight through to m_event, while save, remove and the
 * attendee methods push changes through the CalendarManager singleton. remove and the invitee
 * methods act only when m_eventID is positive, so save must succeed before invitees can be saved
 * or removed.
 */
package com.rendavo.android.mobileassistant.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

public class Meeting
{
    /**
     * Non-null after every constructor; the object all setters write into.
     */
    private CalendarEvent       m_event     = null;
    /**
     * Set only when built from an instance ID or an instance; removeInstance does nothing without
     * it.
     */
    private CalendarInstance    m_instance  = null;
    /**
     * Positive once the event is stored; -1 marks an event not yet inserted, which save uses to
     * choose insert over update.
     */
    private int                 m_eventID  = -1;

    public Meeting()
    {
        m_eventID  = -1;
        m_event     = new CalendarEvent();
    }

    /**
     * Loads the instance, then its parent event; if either lookup returns null the meeting falls
     * back to a new empty event with ID -1, while keeping any instance that was found.
     */
    public Meeting(int instanceID)
    {
        m_instance  = CalendarManager.getInstance().getCalendarInstance(instanceID);

        if (m_instance != null)
        {
            CalendarEvent event = CalendarManager.getInstance().getCalendarEvent(m_instance.getEventID());

            if (event != null)
            {
                m_event     = event;
                m_eventID   = m_event.getEventID();
            }
            else
            {
                m_eventID  = -1;
                m_event     = new CalendarEvent();
            }
        }
        else
        {
            m_eventID  = -1;
            m_event     = new CalendarEvent();
        }
    }

    /**
     * Keeps the given event object itself, so setters change it directly; null gives a new empty
     * event with ID -1.
     */
    public Meeting(CalendarEvent event)
    {
        if (event != null)
        {
            m_event     = event;
            m_eventID   = m_event.getEventID();
        }
        else
        {
            m_eventID   = -1;
            m_event     = new CalendarEvent();
        }
    }

    /**
     * Same fallbacks as the instance-ID constructor, but starts from an instance already loaded.
     */
    public Meeting(CalendarInstance instance)
    {
        if (instance != null)
        {
            m_instance = instance;

            CalendarEvent event = CalendarManager.getInstance().getCalendarEvent(m_instance.getEventID());

            if (event != null)
            {
                m_event     = event;
                m_eventID   = m_event.getEventID();
            }
            else
            {
                m_eventID   = -1;
                m_event     = new CalendarEvent();
            }
        }
        else
        {
            m_instance  = null;
            m_eventID   = -1;
            m_event     = new CalendarEvent();
        }
    }

    /**
     * Builds a meeting whose edits go to its own CalendarEvent rather than to the object
     * CalendarManager returned, so the changes can be dropped along with the copy.
     */
    public static Meeting mutableCopy(int instanceID)
    {
        Meeting m = new Meeting(instanceID);

        m.duplicateCalendarReferences();

        return m;
    }

    private void duplicateCalendarReferences()
    {
        // Only a loaded event (positive ID) is replaced by new CalendarEvent(m_event); the
        // fallback empty event already belongs to this meeting.
        if (m_eventID > 0)
            m_event     = new CalendarEvent(m_event);
    }

    //////////// getters //////////
    public int getEventID()
    {
        return m_eventID;
    }

    public CalendarEvent getEvent()
    {
        return m_event;
    }

    public CalendarInstance getInstance()
    {
        return m_instance;
    }

    public int getCalendarID()
    {
        return m_event.getCalendarID();
    }

    public void setCalendarID(int id)
    {
        m_event.setCalendarID(id);
    }

    /////////// getters and setters ///////
    public void setTitle(String title)
    {
        m_event.setTitle(title);
    }

    public String getTitle()
    {
        return m_event.getTitle();
    }

    /**
     * For a one-time event, or one without a repeat rule, the end is recomputed as the new start
     * plus the current duration; a recurring event keeps its end. setDuration does not recompute
     * the end, so call it before setStart when changing both.
     */
    public void setStart(Date start)
    {
        m_event.setStart(start);

        if ((getRepeat() == null) || getRepeat().isOneTime()) //is a single instance event
            m_event.setEnd(m_event.getDuration().addDurationToDate(m_event.getStart()));
    }

    public void setEnd(Date end)
    {
        m_event.setEnd(end);
    }

    public Date getStart()
    {
        return m_event.getStart();
    }

    public CalendarEvent.DURATION getDuration()
    {
        return  m_event.getDuration();
    }

    public void setDuration(CalendarEvent.DURATION duration)
    {
        m_event.setDuration(duration);
    }

    public CalendarEvent.EventType getMeetingType()
    {
        return m_event.getEventType();
    }

    public Date getEnd()
    {
        return m_event.getEnd();
    }

    public void setRepeat(CalendarEvent.RRULE rrule)
    {
        m_event.setRRule(rrule);
    }

    public CalendarEvent.RRULE getRepeat()
    {
        return m_event.getRRule();
    }

    public void setPrimaryDialInNumber(Phone number)
    {
        m_event.setPrimaryPhone(number);
    }

    public Phone getPrimaryDialInNumber()
    {
        return m_event.getPrimaryPhone();
    }

    public void setAdditionalDialInNumber(Phone number)
    {
        m_event.setAdditionalPhone(number);
    }

    public Phone getAdditionalDialInNumber()
    {
        return m_event.getAdditionalPhone();
    }

    public void setNotes(String notes)
    {
        m_event.setNotes(notes);
    }

    public void setTimeZoneID(String timeZoneID)
    {
        m_event.setTimeZone(timeZoneID);
    }

    public String getTimeZoneID()
    {
        return m_event.getTimeZone();
    }

    public void setCalendarEventID(String id)
    {
        m_event.setCalendarEventID(id);
    }

    public String getCalendarEventID()
    {
        return m_event.getCalendarEventID();
    }

    public String getConferenceCode()
    {
        return m_event.getConferenceCode();
    }

    public void setConferenceCode(String conferenceCode)
    {
        m_event.setConferenceCode(conferenceCode);
    }

    /**
     * Returns the first attendee whose relationship is organizer, or null when the list is empty
     * or has none.
     */
    private CalendarAttendee getOrganizerAttendee()
    {
        CalendarAttendee organizer = null;

        ArrayList<CalendarAttendee> attendee = m_event.getAttendees();
        for (CalendarAttendee a : attendee)
        {
            if (a.getRelationship() == CalendarAttendee.RELATIONSHIP_ORGANIZER) //organizer/sender
            {
                organizer = a;
                break;
            }
        }
        return organizer;
    }

    public Contact getOrganizer()
    {
        Contact organizerContact = null;
        CalendarAttendee organizerAttendeeRecord = getOrganizerAttendee();

        if (organizerAttendeeRecord != null)
        {
            // The contact carries only the attendee's name and email, under the label "Other",
            // with an empty phone.
            organizerContact = new Contact(new Name(organizerAttendeeRecord.getName()), new Phone(), new Email("Other", organizerAttendeeRecord.getEmail()));
        }

        return organizerContact;
    }

    public boolean saveOrganizer(Contact contact)
    {
        boolean fStatus = true;
        CalendarAttendee organizerAttendee = getOrganizerAttendee();

        // An organizer row tied to another event ID is not reused; a new attendee for this event
        // ID is built instead. The contact must have a name and an email.
        if ((organizerAttendee != null) && (organizerAttendee.getEventID() == m_eventID))
        {
            //already have an organizer so just modify it
            organizerAttendee.setName(contact.getName().toString());
            organizerAttendee.setEmail(contact.getEmail().getAddress());
            organizerAttendee.setRelationship(CalendarAttendee.RELATIONSHIP_ORGANIZER);
            organizerAttendee.setStatus(CalendarAttendee.ATTENDEE_STATUS_ACCEPTED);
            organizerAttendee.setType(CalendarAttendee.TYPE_REQUIRED);
        }
        else   //have no organizer so set it up to be added
        {
            organizerAttendee = new CalendarAttendee(m_eventID, contact.getName().toString(), contact.getEmail().getAddress());
            organizerAttendee.setRelationship(CalendarAttendee.RELATIONSHIP_ORGANIZER);
            organizerAttendee.setStatus(CalendarAttendee.ATTENDEE_STATUS_ACCEPTED);
            organizerAttendee.setType(CalendarAttendee.TYPE_REQUIRED);
        }

        // An attendee ID above zero means the row is already stored, so it is updated; otherwise
        // it is inserted, and a returned ID of zero or less counts as failure.
        if (organizerAttendee.getAttendeeID() > 0)//attendee already exists
        {
            fStatus = CalendarManager.getInstance().updateCalendarAttendee(organizerAttendee);
        }
        else
        {
            int attendeeID = CalendarManager.getInstance().insertCalendarAttendee(organizerAttendee);

            if (attendeeID <= 0)
                fStatus = false;    //failed to insert update organizer attendee record
        }

        return fStatus;
    }

    public TreeSet<Contact> getInvitees()
    {
        TreeSet<Contact> contacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
        // Iterates over a copy of the attendee list.
        ArrayList<CalendarAttendee> attendeeRecords = new ArrayList<CalendarAttendee>(m_event.getAttendees());
        String ownerEmail = UserManager.getInstance().getUserEmail();
        for (CalendarAttendee attendee : attendeeRecords)
        {
            // Nameless attendees and the one whose email equals the signed-in user's get an empty
            // Name. The TreeSet keeps only the first of any attendees its comparator treats as
            // equal.
            if ((attendee.getName() == null) || (ownerEmail.equals(attendee.getEmail())))
                contacts.add(new Contact(new Name(), new Phone(), new Email("Other", attendee.getEmail())));
            else
                contacts.add(new Contact(new Name(attendee.getName()), new Phone(), new Email("Other", attendee.getEmail())));
        }
        Log.i("meeting debug", "the contacts list is: " + contacts.toString());
        return contacts;
    }

    ////////// persistence methods ///////////
    public boolean save()
    {
        boolean status = false;

        // A positive ID means the event is stored, so it is updated and the update result is
        // returned.
        if ( m_eventID > 0 )
        {
            //some event modification
            status = CalendarManager.getInstance().updateCalendarEvent(m_event);
        }
        else
        {
            //new event
            m_eventID = CalendarManager.getInstance().insertCalendarEvent(m_event);
            // Insert returns the new ID; a value of zero or less leaves m_eventID non-positive, so
            // the next save tries the insert again. After a successful insert a
            // CalendarReminder(m_eventID, 1, 15) is added, and its result does not affect the
            // returned status.
            if (m_eventID > 0)
            {
                status = true;
                //create default reminder
                CalendarReminder defaultReminder = new CalendarReminder(m_eventID, 1, 15);
                CalendarManager.getInstance().insertCalendarReminder(defaultReminder);
            }
        }

        return status;
    }

    public boolean removeInstance()
    {
        boolean status = false;

        if (m_instance != null)
        {
            // Asks CalendarManager to exclude this instance from m_event, then saves the event;
            // the result is false if there is no instance or either step fails.
            status = CalendarManager.getInstance().exludeEventInstance(m_event, m_instance);
            if (status)
            {
                status = save();
            }
        }

        return status;
    }

    public boolean remove()
    {
        boolean status = false;

        // An unsaved event has nothing to remove, so false is returned.
        if (m_eventID > 0 )
        {
            status = CalendarManager.getInstance().removeCalendarEvent(m_event);
        }

        return status;
    }

    public boolean saveInvitees(TreeSet<Contact> contacts)
    {
        boolean status = false;
        ArrayList<CalendarAttendee> newInvitees = new ArrayList<CalendarAttendee>();
        ArrayList<CalendarAttendee> invitees = new ArrayList<CalendarAttendee>();

        // Returns false without changes for an unsaved event; otherwise returns true whatever the
        // insert and update calls return.
        if (m_eventID > 0)
        {
            for (Contact c : contacts)
            {
                CalendarAttendee att = m_event.matchAttendeeByEmail(c.getEmail().getAddress());

                // A contact is matched to an existing attendee by email; no match, or a match tied
                // to another event ID, makes a new attendee for this event, while a match is
                // queued for update.
                if ((att == null) || (att.getEventID() != m_eventID))
                {
                    att = new CalendarAttendee(m_eventID, c);
                    newInvitees.add(att);
                }
                else
                    invitees.add(att);
            }

            //add attendee records
            for (CalendarAttendee a : newInvitees)
            {
                CalendarManager.getInstance().insertCalendarAttendee(a);
            }

            //update attendee records
            for (CalendarAttendee a : invitees)
            {
                CalendarManager.getInstance().updateCalendarAttendee(a);
            }

            //TODO remove the invitees that were removed by user

            status = true;
        }

        return status;
    }

    public boolean removeInvitees(TreeSet<Contact> contactsToRemove)
    {
        boolean status = false;

        // Only attendees found by email and tied to this event ID are removed; other contacts are
        // skipped. Returns true for any stored event regardless of the removal results.
        if (m_eventID > 0)
        {
            for (Contact contact : contactsToRemove)
            {
                //retrieve attendee from m_event
                CalendarAttendee attendee = m_event.matchAttendeeByEmail(contact.getEmail().getAddress());

                //remove the attendee
                if ((attendee != null) && (attendee.getEventID() == m_eventID))
                {
                    CalendarManager.getInstance().removeCalendarAttendee(attendee);
                }
            }
            status = true;
        }

        return status;
    }

    /**
     * Resets both IDs so the next save inserts the event as a new row rather than updating the old
     * one.
     */
    public void invalidateEventID()
    {
        m_eventID = -1;
        m_event.invalidateEventID();
    }
    
    public void setDescription(String description)
    {
        m_event.setDescription(description);
    }

    public void setOrganizerEmail(String emailAddress)
    {
        m_event.setOrganizerEmail(emailAddress);
    }

    /**
     * Prefers the account matching the meeting's conference code, falling back to the active
     * account when there is no code or no match.
     */
    public RendavoAccount getStartAccount()
    {
        //get the conference code
        String  conferenceCode  =   getConferenceCode();

        //is there a conference code for this meeting?
        if (conferenceCode != null)
        {
            //get the account matching the conference code
            RendavoAccount localAccount    = AccountManager.getInstance().getAccountMatching(conferenceCode);

            //did we find an account matching conference code?
            if (localAccount != null)
            {
                return localAccount;
            }
        }

        //default to return the active account
        return AccountManager.getInstance().getActiveAccount();
    }

    /**
     * Returns null when the meeting has no conference code. With a code but no matching profile,
     * returns an unsaved placeholder profile with account ID -1, this code and a "None" dial-in
     * phone.
     */
    public ConferenceProfile getJoinAccount()
    {
        ConferenceProfile conferenceProfile = null;

        String  conferenceCode  =   getConferenceCode();

        if (conferenceCode != null)
        {
            conferenceProfile               =   ConferenceProfileManager.getInstance().getProfileMatching(conferenceCode);

            if (conferenceProfile == null)
            {
                conferenceProfile   =   new ConferenceProfile();
                conferenceProfile.setAccountID(-1L);
                conferenceProfile.setConferenceCode(conferenceCode);
                conferenceProfile.setDialInNumber(new Phone("None", "", ""));
            }
        }

        return conferenceProfile;
    }
}
