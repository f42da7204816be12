/*
 * Holds one conference participant's state: name, phone, roles, connection type, audio-call status
 * and avatar image. It derives display text and drawables from that state. Name and image lookups
 * run as background contact fetches whose callbacks write back into this object, so a first call
 * may return a fallback and a later call the looked-up value. The talking and connection-type
 * setters return the transition they caused and also store it for later reads. Three single-thread
 * scheduled executors hold delayed notices (error-participant leave, audio drop, name ready), and
 * the matching cancel methods remove them from the queue before they fire.
 */
package com.rendavo.android.mobileassistant.models;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Base64;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.communication.MessageControl;
import com.rendavo.android.mobileassistant.models.communication.MessageControl.client_audio_connection_failed_reason;
import com.rendavo.android.mobileassistant.models.communication.MessageControl.client_audio_connection_status_new;
import com.rendavo.android.mobileassistant.util.FetchContacts;
import com.rendavo.android.mobileassistant.util.FetchImageByName;
import com.rendavo.android.mobileassistant.util.FetchImageByNumber;
import com.rendavo.android.mobilemeet.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import daldario.log.Logger;
import daldario.atlas3ccl.Property;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Participant model whose mutable fields are all volatile, so each read sees the latest write from
 * timer or fetch threads; check-then-set sequences across several fields are still separate steps.
 */
@Instrumented
public class ConferenceParticipant {

    /**
     * Simple class name, used as the first of the log tags below.
     */
    private final String className = ConferenceParticipant.class.getSimpleName();

    /**
     * Tags passed to Logger.defaultLogger.log for the informational messages in the contact and
     * avatar paths.
     */
    private final String[] INFO_TAGS = {
            className,
            "mm.start.info",
            "mm.info"
    };

    /**
     * Delay in seconds before the error-participant check runs; the name-ready notice waits twice
     * this, 30 seconds.
     */
    private static final int SECS_TO_WAIT = 15;
    /**
     * Delay in seconds before a scheduled audio-drop notice fires, unless it is cancelled first.
     */
    private static final int AUDIO_DROP_SECS_TO_WAIT = 2;
    /**
     * Each executor runs its delayed tasks on one thread, so tasks of one kind run one at a time
     * in schedule order.
     */
    private static final int THREADS_IN_POOL = 1;

    private volatile Name          m_name;
    private volatile Phone         m_phone;
    private volatile Bitmap        m_image              = null;
    private volatile String        m_pID                = new String();
    /**
     * Sub-conference id; it stays -2 until it is set by the full constructor or by setSubConfID.
     */
    private volatile int           m_subConfID          = -2;
    /**
     * Cleared by every call to setHasAudioDropped.
     */
    private volatile boolean       m_isWatchingAudioDropped = false;
    private volatile boolean       m_hasAudioDropped    = false;
    private volatile boolean       m_isMuted            = false;
    private volatile boolean       m_isTalking          = false;
    private volatile boolean       m_isLocal            = false;
    private volatile boolean       m_isParticipantReady = false;
    private volatile boolean       m_canPlayAudioName   = false;
	private volatile boolean       m_canChatToOne       = false;
	private volatile URL           m_proteusAvatarURL;
	private volatile boolean       m_isVoipActive       = false;
    private volatile String        m_unsyncInfo;

	private volatile String        m_appshareURI        = null;
    private volatile String        m_appshareStatus     = null;
    private volatile String        m_athenaSid          = null;
    private volatile String        m_athenaCid          = null;
    private volatile String        m_athenaTid          = null;
    private volatile String        m_atlasId            = null;

    private volatile boolean       m_isWaiting          = false;
    private volatile boolean       m_isModerator        = false;
    private volatile boolean       m_isPresenter        = false;
    private volatile boolean       m_isCoModerator      = false;
    private volatile boolean       m_hasRaisedHand      = false;

    private volatile Integer       m_raisedHandOrder    = 0;
    private volatile Date          m_raisedHandTime;

    private volatile String        m_codec              = new String();
    private volatile String        m_clientType         = new String();

    /**
     * Client-type value that getGenericAvatar compares against to choose the fixed phone avatar
     * when no image is found.
     */
    private volatile String        dcp                  = "DCP";

    private volatile boolean       m_isApprovedForShare = false;
    /**
     * Set once getDisplayName has started a contact lookup for an all-digit name, so later calls
     * format the number without querying again.
     */
    private volatile boolean       m_hasLookedUpName    = false;
    /**
     * True once an image has been found or contacts permission was denied; while false, each
     * getContactIcon call starts new lookups.
     */
    private volatile boolean       m_hasLookedUpImage   = false;
    private volatile boolean       m_hasSentName        = false;

    /**
     * True from enableErrorParticipantMode until its timer clears it or abortErrorParticipantMode
     * runs.
     */
    private volatile boolean       m_isErrorMode        = false;

    /**
     * Last status stored by setAudioConnectionStatus; getAudioConnectionStatus filters it by
     * connection type before callers see it.
     */
    private volatile client_audio_connection_status_new       m_audioConnectionStatus =
            client_audio_connection_status_new.NONE ;
    /**
     * Reason turned into text by onFailure when the status is ERROR or FAILED.
     */
    private volatile client_audio_connection_failed_reason   m_audioConnectionStatusReason =
            client_audio_connection_failed_reason.UNKNOWN;

    /**
     * Ordinals 0 to 3 match the integer codes accepted by setConnectionType.
     */
    public enum ConnectionType { None, Web, Audio, Both }
    private volatile ConnectionType m_connection;

    public enum ConnectionTypeChange { None, FromBothToWeb, FromWebToBoth, Other }
    /**
     * Result of the most recent setConnectionType call, read later through
     * getLastSetConnTypeChange.
     */
    private volatile ConnectionTypeChange m_lastConnTypeChangeFromSetter = ConnectionTypeChange.None;
    public  enum TalkingChange { None, StartedTalking, StoppedTalking }
    /**
     * Result of the most recent setTalking call, read later through getLastSetTalkingChange.
     */
    private volatile TalkingChange m_lastTalkingChangeFromSetter = TalkingChange.None;

    /**
     * Holds the delayed error-participant check.
     */
    volatile ScheduledThreadPoolExecutor m_scheduledExecutor =
            new ScheduledThreadPoolExecutor(THREADS_IN_POOL);

    /**
     * Holds the delayed audio-drop notice.
     */
    volatile ScheduledThreadPoolExecutor m_audioDroppedExecutor =
            new ScheduledThreadPoolExecutor(THREADS_IN_POOL);

    /**
     * Holds the delayed name-ready notice.
     */
    volatile ScheduledThreadPoolExecutor m_nameBroadcastExecutor =
            new ScheduledThreadPoolExecutor(THREADS_IN_POOL);

    {
        // An idle pool thread ends after a second, so a participant that has left keeps none.
        for (ScheduledThreadPoolExecutor executor : new ScheduledThreadPoolExecutor[] {
                m_scheduledExecutor, m_audioDroppedExecutor, m_nameBroadcastExecutor }) {
            executor.setKeepAliveTime(1, TimeUnit.SECONDS);
            executor.allowCoreThreadTimeOut(true);
        }
    }

    public boolean canPlayAudioName() { return m_canPlayAudioName; }
    public void setCanPlayAudioName(boolean canPlay) {m_canPlayAudioName = canPlay;}

    public void setIsApprovedForShare(boolean isApproved) { m_isApprovedForShare = isApproved; }

    public void setIsWaiting(boolean isWaiting) { m_isWaiting = isWaiting; }

    public void setIsModerator(boolean isModerator) { m_isModerator = isModerator; }

    public void setIsPresenter(boolean isPresenter) { m_isPresenter = isPresenter; }

    public void setIsCoModerator(boolean isCoModerator) { m_isCoModerator = isCoModerator; }

    public void setClientType(String type) {
        m_clientType = type;
    }
    public String getClientType() {
        return m_clientType;
    }


    /**
     * Default participant: empty name and phone, no connection, every flag false and
     * sub-conference id -2.
     */
    public ConferenceParticipant() {
        m_name = new Name();
        m_phone = new Phone();
        m_connection = ConnectionType.None;
    }

    /**
     * Builds a participant from already-parsed values; fields not passed here, such as roles and
     * image, keep their defaults.
     */
    public ConferenceParticipant(Name name, Phone phone, String pid, int scid, boolean isMuted,
                                 boolean isTalking, ConnectionType connection) {
        m_name = name;
        m_phone = phone;
        m_pID = pid;
        m_subConfID = scid;
        setIsMuted(isMuted);
        m_isTalking = isTalking;
        m_connection = connection;
    }

    public void setName(Name name) {
        m_name = name;
    }

    public Name getName() {
        return m_name;
    }

    /**
     * Also set by handleProteusAvatarProperty when it accepts a downloaded avatar.
     */
    public void setAvatarURL(URL aurl) { m_proteusAvatarURL = aurl; }
    public URL getAvatarURL() { return m_proteusAvatarURL; }

    /**
     * True when the lower-cased name starts with "participant", e.g. "Participant 4"; the display
     * and verbal name methods treat such names as placeholders.
     */
    public boolean isNameGeneric() {
        return m_name != null ? m_name.toString().toLowerCase().startsWith("participant"):false;
    }

    public boolean isNameNumeric() {
        // The whole name must be one or more ASCII digits: "5551234567" matches, while "" and
        // "555-1234" do not.
        return m_name != null ? m_name.toString().matches("^[0-9]+$") : false;
    }

    /**
     * Applies the same digits-only test to the given string; null gives false.
     */
    public boolean isPhoneNumeric(String number) {
        return number != null ? number.matches("^[0-9]+$") : false;
    }

    public boolean hasRaisedHand() { return m_hasRaisedHand; }

    public void setHasRaisedHand(boolean hasRaisedHand) {
        m_hasRaisedHand = hasRaisedHand;
    }

    public Integer getRaisedHandOrder() { return m_raisedHandOrder; }

    public void setRaisedHandOrder(Integer order) {
        m_raisedHandOrder = order;
    }

    public Date getRaisedHandTime() { return m_raisedHandTime; }

    public void setRaisedHandTime(Date time) {
        m_raisedHandTime = time;
    }


    /**
     * Picks the label shown for this participant. The local participant gets the localized "me"
     * text. A real, non-placeholder name is shown through trimNumericFromName, except an all-digit
     * name, which triggers one contact lookup on the first call and is shown as a number
     * afterwards. With no usable name, an audio-only participant with a valid phone goes through
     * getDisplayNumericName, and anything else becomes "Participant".
     */
    public Name getDisplayName() {

        if (m_isLocal) {
            return new Name(new String(AppClass.getContext().getString(R.string.txtMe)), new String());
        }
        else {
            if (m_name != null && !m_name.isEmpty() && !isNameGeneric()) {
                if (this.isNameNumeric()) {

                    // The flag is set before the lookup starts, so only the first call for a
                    // numeric name reaches the contacts query.
                    if (!m_hasLookedUpName) {
                        m_hasLookedUpName = true;
                        return getDisplayNumericName();
                    } else {
                        // A 10-digit name is copied into m_phone, overwriting its number, and
                        // formatted by toUIString; e.g. "5551234567" is shown in the phone's UI
                        // format, while an 8-digit name is shown as the raw digits.
                        if (m_name.toString().length() == 10) {
                            m_phone.setNumber(m_name.toString());
                            return new Name(m_phone.toUIString(), new String());
                        } else {
                            return new Name(new String(m_name.toString()), new String());
                        }
                    }
                }

                return m_name.trimNumericFromName();
            }
            else if(m_phone != null && m_phone.isValidNumber() && m_connection.equals(ConnectionType.Audio)) {
                return getDisplayNumericName();
            }
            else {
                return new Name(new String("Participant"), new String());
            }
        }
    }

    /**
     * Spoken form of the name: "You" for the local participant, or a non-placeholder name trimmed
     * of digits. Failing those, the phone in dial form when its number has 10 to 29 characters,
     * and otherwise "Participant".
     */
    public Name getVerbalName() {

        if(m_isLocal) {
            return new Name(new String("You"), new String());
        }

        if (m_name != null && !m_name.isEmpty() && !isNameGeneric()) {
            if(this.isNameNumeric()) {
                // An all-digit name is spoken from m_phone rather than from the name itself.
                return new Name(m_phone.toUIString(), new String());
            }

            return m_name.trimNumericFromName();
        }
        else if(m_phone != null && m_phone.isValidNumber() && m_phone.getNumber().length() > 9 &&
                m_phone.getNumber().length() < 30) {
            return new Name(m_phone.toDialString(), new String());
        }
        else {
            return new Name(new String("Participant"), new String());
        }
    }

    /**
     * Returns the formatted phone number at once. When the number has 10 to 29 characters and
     * contacts permission is granted, it also starts a background lookup whose callback may rename
     * this participant. The contact name therefore appears on a later getDisplayName call, not in
     * this result. Without a long enough number, an all-digit name is formatted the same way as in
     * getDisplayName.
     */
    public Name getDisplayNumericName() {

        if (m_phone != null && !"".equals(m_phone.getNumber()) && m_phone.getNumber().length() > 9 &&
                m_phone.getNumber().length() < 30) {

                if(AppClass.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED) {

                    // Runs when the contacts query finishes; its return value goes back to
                    // FetchContacts, and the setName call is what makes a match visible through
                    // this object.
                    FetchContacts fetchContacts = new FetchContacts(new FetchContacts.OnContactFetchListener() {
                        @Override
                        public Name onContactFetch(TreeSet<Contact> contacts) {

                            int contactsSize = contacts.size();
                            Logger.defaultLogger.log(INFO_TAGS, "contacts size --> {0}", contactsSize);

                            // Only a single match renames the participant; zero or several matches
                            // keep the name and fall back to a number.
                            if (contactsSize == 1) {
                                try {
                                    setName(new Name(contacts.first().getName().getFirstName(), contacts.first().getName().getLastName()));
                                    return contacts.first().getName();
                                } catch (NoSuchElementException e) {

                                    if(m_name != null && isNameNumeric()) {
                                        if (m_name.toString().length() == 10) {
                                            m_phone.setNumber(m_name.toString());
                                            return new Name(m_phone.toUIString(), new String());
                                        } else {
                                            return new Name(new String(m_name.toString()), new String());
                                        }
                                    }

                                    return new Name(m_phone.toUIString(), new String());
                                }
                            }
                            else if(m_name != null && isNameNumeric()) {
                                if (m_name.toString().length() == 10) {
                                    m_phone.setNumber(m_name.toString());
                                    return new Name(m_phone.toUIString(), new String());
                                } else {
                                    return new Name(new String(m_name.toString()), new String());
                                }
                            }
                            else {
                                return new Name(m_phone.toUIString(), new String());
                            }
                        }
                    });

                    // The phone is passed as the task parameter for the query.
                    AsyncTaskInstrumentation.execute(fetchContacts, m_phone);
                }

                // Returned before the lookup completes; without permission it is the only result.
                return new Name(m_phone.toUIString(), new String());
            }
        else if(m_name != null && isNameNumeric()) {
            if (m_name.toString().length() == 10) {
                m_phone.setNumber(m_name.toString());
                return new Name(m_phone.toUIString(), new String());
            } else {
                return new Name(new String(m_name.toString()), new String());
            }
        }
        else {
            return new Name(m_phone.toUIString(), new String());
        }
    }

    /**
     * Returns the cached image once a lookup has succeeded or permission was denied. Otherwise,
     * with contacts permission, the local participant first tries the profile image. Failing that,
     * background lookups start by phone number, by name and, for the local participant, by the
     * user's own phones, and null is returned at once. Each callback that finds a match stores the
     * image and sets the looked-up flag, so a later call returns it.
     */
    public Bitmap getContactIcon() {

        Log.i("mm.*.debug", "lookup attempts -> " + m_hasLookedUpImage);

        if(!m_hasLookedUpImage) {

            if(AppClass.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED) {

                // A non-null profile image ends the search synchronously.
                if (m_isLocal) {
                    Bitmap image = UtilityManager.getInstance().getProfileImage();
                    if (image != null) {
                        setImage(image);
                        m_hasLookedUpImage = true;
                        return getImage();
                    }
                }

                // The number must have 10 to 29 characters to be looked up; the name lookup below
                // runs either way.
                if (m_phone != null && !"".equals(m_phone.getNumber()) && m_phone.getNumber().length() > 9
                        && m_phone.getNumber().length() < 30) {

                    FetchImageByNumber fetchContactPhoto = new FetchImageByNumber(new FetchImageByNumber.OnContactFetchListener() {
                        @Override
                        public Bitmap onContactFetch(TreeMap<Contact, Bitmap> contactImageSet) {
                            if (contactImageSet.size() != 0) {
                                // With several matches, the first value in the map's iteration
                                // order is taken.
                                setImage(contactImageSet.values().iterator().next());
                                m_hasLookedUpImage = true;
                                return getImage();
                            } else {
                                return getImage();
                            }
                        }
                    });

                    AsyncTaskInstrumentation.execute(fetchContactPhoto, m_phone);
                }

                if (m_name != null) {

                    FetchImageByName fetchImageByName = new FetchImageByName(new FetchImageByName.OnContactFetchListener() {
                        @Override
                        public Bitmap onContactFetch(TreeMap<Contact, Bitmap> contactImageSet) {
                            if (contactImageSet.size() != 0) {
                                setImage(contactImageSet.values().iterator().next());
                                m_hasLookedUpImage = true;
                                return getImage();
                            } else {
                                return getImage();
                            }
                        }
                    });

                    AsyncTaskInstrumentation.execute(fetchImageByName, m_name.toString());
                }

                // The local participant is also searched by the user's own numbers, starting with
                // those labelled mobile.
                if (m_isLocal) {
                    List<Phone> phones = UserManager.getInstance().getUserPhones();

                    for (Phone phone : phones) {
                        if (phone.isValidNumber()) {
                            if (phone.getLabel().equals(Phone.MOBILE_LABEL)) {

                                FetchImageByNumber fetchContactPhoto = new FetchImageByNumber(new FetchImageByNumber.OnContactFetchListener() {
                                    @Override
                                    public Bitmap onContactFetch(TreeMap<Contact, Bitmap> contactImageSet) {
                                        if (contactImageSet.size() != 0) {
                                            setImage(contactImageSet.values().iterator().next());
                                            m_hasLookedUpImage = true;
                                            return getImage();
                                        } else {
                                            return getImage();
                                        }
                                    }
                                });

                                AsyncTaskInstrumentation.execute(fetchContactPhoto, phone);
                            }
                        }
                    }

                    // This check runs right after the mobile-number tasks are started, before
                    // their results are guaranteed, so it may still see null and query every user
                    // phone; each matching callback overwrites the image.
                    if (getImage() == null) {
                        for (Phone phone : phones) {
                            FetchImageByNumber fetchContactPhoto = new FetchImageByNumber(new FetchImageByNumber.OnContactFetchListener() {
                                @Override
                                public Bitmap onContactFetch(TreeMap<Contact, Bitmap> contactImageSet) {
                                    if (contactImageSet.size() != 0) {
                                        setImage(contactImageSet.values().iterator().next());
                                        m_hasLookedUpImage = true;
                                        return getImage();
                                    } else {
                                        return getImage();
                                    }
                                }
                            });

                            AsyncTaskInstrumentation.execute(fetchContactPhoto, phone);
                        }
                    }
                }

                // The flag is reset so the next call searches again; callbacks that find an image
                // set it back to true.
                m_hasLookedUpImage = false;
                return null;
            }
            else {
                // Without contacts permission no lookup can run, so the flag stops further
                // attempts and the cached image, possibly null, is returned.
                m_hasLookedUpImage = true;
            }
        }

        return getImage();
    }

    /**
     * Stores the image and logs its size when it is non-null; passing null clears it.
     */
    public void setImage(Bitmap image) {
        if(image != null) {
            Logger.defaultLogger.log("mm.*.debug", "the contact photo is {0} by {1}", image.getHeight(), image.getWidth());
        }
        m_image = image;
    }

    public Bitmap getImage() {
        return m_image;
    }

    /**
     * This object is shared with the display-name methods, which may overwrite its number with a
     * 10-digit name.
     */
    public void setPhone(Phone phone) {
        m_phone = phone;
    }

    public Phone getPhone() {
        return m_phone;
    }

    public void setPID(String pid) {
        m_pID = pid;
    }

    /**
     * A null id reads as "".
     */
    public String getPID() {
        return m_pID != null ? m_pID : "";
    }

    public void setSubConfID(int scid) {
        m_subConfID = scid;
    }

    public int getSubConfID() {
        return m_subConfID;
    }

    public void setUnsyncInfo(String unsyncInfo) { m_unsyncInfo =  unsyncInfo; }

    public String getUnsyncInfo() { return m_unsyncInfo; }

    public void setCanChatToOne(boolean canChatToOne) { m_canChatToOne = canChatToOne; }

	public boolean isVoipActive () {return m_isVoipActive;}
	public void setIsVoipActive (boolean state) {m_isVoipActive = state;}

    public boolean getCanChatToOne() { return m_canChatToOne; }

    /**
     * Any update also ends the watching state.
     */
    public void setHasAudioDropped(boolean hasAudioDropped) {
        m_hasAudioDropped = hasAudioDropped;
        m_isWatchingAudioDropped = false;
    }

    public boolean hasAudioDropped() { return m_hasAudioDropped; }

    /**
     * Records and returns the transition: false to true gives StartedTalking, true to false gives
     * StoppedTalking, and an unchanged value gives None.
     */
    public TalkingChange setTalking(boolean isTalking) {
        if(m_isTalking == isTalking) {
            m_lastTalkingChangeFromSetter = TalkingChange.None;
        }
        else {
            if(!m_isTalking && isTalking) {
                m_lastTalkingChangeFromSetter = TalkingChange.StartedTalking;
            }
            else if(m_isTalking && !isTalking) {
                m_lastTalkingChangeFromSetter = TalkingChange.StoppedTalking;
            }
        }

        m_isTalking = isTalking;
        return m_lastTalkingChangeFromSetter;
    }

    public boolean isTalking() {
        return m_isTalking;
    }

    public void setIsParticipantReady(boolean isReady) {
        m_isParticipantReady = isReady;
    }

    public boolean getIsParticipantReady(){ return m_isParticipantReady; }

    public void setIsMuted(boolean isMuted) { m_isMuted = isMuted; }

    public boolean getIsApprovedForShare() { return m_isApprovedForShare; }

    public boolean getIsMuted() { return m_isMuted; }

    public boolean getIsWaiting() { return m_isWaiting; }

    public boolean getIsModerator() { return m_isModerator; }

    public boolean getIsPresenter() { return m_isPresenter; }

    public boolean getIsCoModerator() { return m_isCoModerator; }

    /**
     * Maps the code 0 to 3 onto ConnectionType; any other code becomes None. The change is found
     * by comparing the old ordinal with the raw code. Old Both (3) with code 1 gives
     * FromBothToWeb, old Web (1) with code 3 gives FromWebToBoth, equal values give None, and
     * everything else gives Other.
     */
    public ConnectionTypeChange setConnectionType(int connectionType) {
        ConnectionTypeChange connTypeChange = ConnectionTypeChange.Other;

        // The old ordinal is read before the switch overwrites m_connection.
        int oldConnectionOrdinal = m_connection.ordinal();

        switch(connectionType) {
            case 0: m_connection = ConnectionType.None;  break;
            case 1: m_connection = ConnectionType.Web;   break;
            case 2: m_connection = ConnectionType.Audio; break;
            case 3: m_connection = ConnectionType.Both;  break;
            default: m_connection = ConnectionType.None;
        }

        if(oldConnectionOrdinal == connectionType) {
            connTypeChange = ConnectionTypeChange.None;
        }
        else if(oldConnectionOrdinal == ConnectionType.Both.ordinal() &&
                connectionType == ConnectionType.Web.ordinal()) {
            connTypeChange = ConnectionTypeChange.FromBothToWeb;
        }
        else if(oldConnectionOrdinal == ConnectionType.Web.ordinal() &&
                connectionType == ConnectionType.Both.ordinal()) {
            connTypeChange = ConnectionTypeChange.FromWebToBoth;
        }

        m_lastConnTypeChangeFromSetter = connTypeChange;
        return connTypeChange;
    }

    public boolean hasAudioConnection() {
        return (m_connection == ConnectionType.Audio || m_connection == ConnectionType.Both);
    }

    public boolean hasWebConnection() {
        return (m_connection == ConnectionType.Web || m_connection == ConnectionType.Both);
    }

    public boolean getIsAudioOnly() { return m_connection == ConnectionType.Audio; }

    public boolean getIsWebOnly() { return m_connection == ConnectionType.Web; }

    /**
     * Synced means the participant has both a web and an audio connection.
     */
    public boolean isSynced() { return m_connection == ConnectionType.Both; }

    public ConnectionType getConnectionType() { return m_connection; }

    public void setIsLocal(boolean isLocal) { m_isLocal = isLocal; }

    public boolean isLocal() { return m_isLocal; }

    public ConnectionTypeChange getLastSetConnTypeChange() {
        return m_lastConnTypeChangeFromSetter;
    }

    public TalkingChange getLastSetTalkingChange() {
        return m_lastTalkingChangeFromSetter;
    }

    public void setHasSentName(boolean hasSentName) { m_hasSentName = hasSentName; }

    public boolean hasSentName() { return m_hasSentName; }

    /**
     * A web-only participant reports a null status as NONE, and a participant with no connection
     * always reports NONE. For Audio and Both the stored status is returned as it is, null
     * included.
     */
    public client_audio_connection_status_new getAudioConnectionStatus() {
        if(m_connection == ConnectionType.Web) {
            if(m_audioConnectionStatus != null) {
                return m_audioConnectionStatus;
            }
            else {
                return client_audio_connection_status_new.NONE;
            }
        }
        else if(m_connection == ConnectionType.None) {
            return client_audio_connection_status_new.NONE;
        }
        else {
            return m_audioConnectionStatus;
        }
    }

    public void setAudioConnectionStatus(client_audio_connection_status_new status) {
        m_audioConnectionStatus = status;
    }

    public void setAudioConnectionStatusReason(client_audio_connection_failed_reason reason) {
        m_audioConnectionStatusReason = reason;
    }

    /**
     * True while error-participant mode is set.
     */
    public boolean isErrorParticipant() { return m_isErrorMode; }

    /**
     * Text for the filtered audio status. ERROR and FAILED are explained by the stored failure
     * reason, while NONE and any unlisted status give an empty string.
     */
    public String getErrorMessage(Activity context) {
        switch (getAudioConnectionStatus())  {
            case NONE:         return new String();
            case ONHOLD:       return context.getString(R.string.OnHold);
            case DIALING:      return context.getString(R.string.Dialing);
            case RINGING:      return context.getString(R.string.Ringing);
            case ANSWERED:     return context.getString(R.string.Answered);
            case JOINING:      return context.getString(R.string.Joining);
            case JOINED:       return context.getString(R.string.Joined);
            case COMPLETE:     return context.getString(R.string.Complete);
            case ERROR:
            case FAILED:       return onFailure(m_audioConnectionStatusReason);
            case CANCELLED:    return context.getString(R.string.Cancelled);
            case DISCONNECTED: return context.getString(R.string.Disconnected);
        }

        return new String();
    }

    /**
     * Maps a failure reason to a few messages. BUSY gets busy; NO_ANSWER, REJECTED and BLACK_LIST
     * get unreachable; BLOCKED_NUMBER gets country not supported; the two INVALID reasons get
     * number not supported. Every other reason, listed or not, gets the generic connection
     * failure.
     */
    private String onFailure(client_audio_connection_failed_reason reason) {
        Context context = AppClass.getContext();
        switch(reason) {

            case BUSY:
                return context.getString(R.string.Busy);

            case SIT_TONE:
                return context.getString(R.string.connectionFailed);

            case NO_ANSWER:
                return context.getString(R.string.CASCouldNotBeReached);

            case REJECTED:
                return context.getString(R.string.CASCouldNotBeReached);

            case UNKNOWN:
                return context.getString(R.string.connectionFailed);

            case ECC_ERROR:
                return context.getString(R.string.connectionFailed);

            case ACCOUNT_ERROR:
                return context.getString(R.string.connectionFailed);

            case AUTH_ERROR:
                return context.getString(R.string.connectionFailed);

            case BLACK_LIST:
                return context.getString(R.string.CASCouldNotBeReached);

            case BLOCKED_NUMBER:
                return context.getString(R.string.CASCountryNotSupported);

            case BRIDGE_ERROR:
                return context.getString(R.string.connectionFailed);

            case BRIDGE_NUMBER:
                return context.getString(R.string.connectionFailed);

            case INVALID_ALPHA:
                return context.getString(R.string.StatusNumberNotSupported);

            case INVALID_NUMBER:
                return context.getString(R.string.StatusNumberNotSupported);
        }

        return context.getString(R.string.connectionFailed);
    }

    /**
     * False only when the participant has a web connection (Web or Both) and the stored audio
     * status is NONE or JOINED. For example, Web with DIALING qualifies, and so does any
     * audio-only or unconnected participant. It reads the raw stored status, not the filtered one.
     */
    public boolean isErrorModeQualified() {
        if( (m_connection == ConnectionType.Web || m_connection == ConnectionType.Both) &&
            (m_audioConnectionStatus == client_audio_connection_status_new.NONE ||
                    m_audioConnectionStatus == client_audio_connection_status_new.JOINED)) {
            return false;
        }

        return true;
    }

    /**
     * Marks the participant as an error participant and schedules a check SECS_TO_WAIT (15)
     * seconds later; returns without any change when the participant does not qualify.
     */
    public void enableErrorParticipantMode(final MessageControl.IConferenceParticipantNotifications partListener) {
        if(!isErrorModeQualified()) {
            return;
        }

        m_isErrorMode = true;
        // An error participant is shown as not talking.
        m_isTalking   = false;
        final ConferenceParticipant m_me = this;

        m_scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run(){
                // Qualification is checked again when the timer fires: if the status recovered
                // meanwhile, or no listener was given, the mode is cleared instead of reporting a
                // leave.
                if(partListener != null && isErrorModeQualified()) {
                    partListener.onErrorParticipantLeave(m_me);
                }
                else {
                    m_isErrorMode = false;
                }
            }
        }, SECS_TO_WAIT, TimeUnit.SECONDS);
    }

    /**
     * Clears the flag and removes pending tasks so the scheduled check never runs; a task that is
     * already running is not stopped.
     */
    public void abortErrorParticipantMode() {
        m_isErrorMode = false;
        // getTaskCount counts every task ever scheduled, so the loop is skipped only on an
        // executor that has never been used.
        if(m_scheduledExecutor.getTaskCount() > 0) {
            BlockingQueue<Runnable> taskQ = m_scheduledExecutor.getQueue();
            for(Runnable r : taskQ) {
                m_scheduledExecutor.remove(r);
            }
        }
    }

    /**
     * After AUDIO_DROP_SECS_TO_WAIT (2) seconds, marks audio as dropped and notifies the listener,
     * unless cancelAudioDroppedListener removes the task first; each call schedules one more task.
     */
    public void startAudioDroppedListener(final MessageControl.IConferenceParticipantNotifications partListener) {
        final ConferenceParticipant me = this;
        m_audioDroppedExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if(partListener != null) {
                    me.setHasAudioDropped(true);
                    partListener.onParticipantAudioDropped(me);
                }
            }
        }, AUDIO_DROP_SECS_TO_WAIT, TimeUnit.SECONDS);
    }

    /**
     * Removes every pending audio-drop task.
     */
    public void cancelAudioDroppedListener() {
        if(m_audioDroppedExecutor.getTaskCount() > 0) {
            BlockingQueue<Runnable> taskQ = m_audioDroppedExecutor.getQueue();
            for(Runnable r : taskQ) {
                m_audioDroppedExecutor.remove(r);
            }
        }
    }

    /**
     * Schedules the name-ready notice for 30 seconds later; fireNameBroadcast sends it early
     * instead.
     */
    public void startNameBroadcastListener(final MessageControl.IConferenceParticipantNotifications partListener) {
        final ConferenceParticipant me = this;
        m_nameBroadcastExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if(partListener != null) {
                    partListener.onParticipantNameReady(me);
                }
            }
        }, SECS_TO_WAIT*2, TimeUnit.SECONDS);
    }

    public void cancelNameBroadcastListener() {
        if(m_nameBroadcastExecutor.getTaskCount() > 0) {
            BlockingQueue<Runnable> taskQ = m_nameBroadcastExecutor.getQueue();
            for(Runnable r : taskQ) {
                m_nameBroadcastExecutor.remove(r);
            }
        }
    }

    /**
     * Removes the pending delayed notice first, so this immediate one is not followed by a second
     * from the timer.
     */
    public void fireNameBroadcast(MessageControl.IConferenceParticipantNotifications partListener) {
        cancelNameBroadcastListener();
        if(partListener != null) {
            partListener.onParticipantNameReady(this);
        }
    }

    /**
     * Builds the avatar from the cached image, rounded with radius 10 and covered by the overlay.
     * Failing that, the result of getContactIcon gets the same treatment; that call may start
     * background lookups and return null. With no image, a "DCP" client gets the fixed phone
     * avatar and anyone else gets backupLogo.
     */
    public Drawable getGenericAvatar(Activity context, Drawable backupLogo) {
        Drawable avatarToSet;
        Bitmap contactIcon = getImage();

        if (contactIcon != null) {
            contactIcon = UtilityManager.getInstance().getRoundedRectBitmap(contactIcon, 10);

            Drawable[] layers = new Drawable[2];
            BitmapDrawable bmpDrawable = new BitmapDrawable(AppClass.getInstance().getResources(), contactIcon);

            layers[0] = bmpDrawable;
            layers[1] = context.getResources().getDrawable(R.drawable.avatar_overlay_100px);

            avatarToSet = new LayerDrawable(layers);
        }
        else if ((contactIcon = getContactIcon()) != null) {

            contactIcon = UtilityManager.getInstance().getRoundedRectBitmap(contactIcon, 10);

            Drawable[] layers = new Drawable[2];
            BitmapDrawable bmpDrawable = new BitmapDrawable(AppClass.getInstance().getResources(), contactIcon);

            layers[0] = bmpDrawable;
            layers[1] = context.getResources().getDrawable(R.drawable.avatar_overlay_100px);

            avatarToSet = new LayerDrawable(layers);
        }
        else {
            if(this.getClientType().equals(dcp)) {
                avatarToSet = getDolbyPhoneAvatar();
            }
            else {
                avatarToSet = backupLogo;
            }
        }

        return avatarToSet;
    }

    /**
     * Like getGenericAvatar, but never starts a contact lookup: the cached image with rounding and
     * overlay, otherwise backupLogo.
     */
    public Drawable getProteusAvatar(Activity context, Drawable backupLogo) {
        Drawable avatarToSet;
        Bitmap contactIcon = getImage();

        if (contactIcon != null) {
            contactIcon = UtilityManager.getInstance().getRoundedRectBitmap(contactIcon, 10);

            Drawable[] layers = new Drawable[2];
            BitmapDrawable bmpDrawable = new BitmapDrawable(AppClass.getInstance().getResources(), contactIcon);

            layers[0] = bmpDrawable;
            layers[1] = context.getResources().getDrawable(R.drawable.avatar_overlay_100px);

            avatarToSet = new LayerDrawable(layers);
        }
        else if (m_image != null) {

            Drawable[] layers = new Drawable[2];
            BitmapDrawable bmpDrawable = new BitmapDrawable(AppClass.getInstance().getResources(), m_image);

            layers[0] = bmpDrawable;
            layers[1] = context.getResources().getDrawable(R.drawable.avatar_overlay_100px);

            avatarToSet = new LayerDrawable(layers);
        }
        else {
            avatarToSet = backupLogo;
        }

        return avatarToSet;
    }

    /**
     * Reads an avatar URL from the property. When the URL is http or https and does not contain
     * "default", it stores the URL, then downloads and decodes the image into m_image. Non-string
     * values, malformed URLs and I/O errors are logged and leave the image unchanged.
     */
    public void handleProteusAvatarProperty(Property propToCheckFor) {
        String avatarURL = new String();
        Logger.defaultLogger.log(INFO_TAGS, "Avatar handleProteus called.");
        try {

            Object obj = propToCheckFor.getValue();
            if(obj != null) {

                Logger.defaultLogger.log(INFO_TAGS, "Avatar obj != null...");

                // convert obj to a string, then into a URL object.
                try {
                    // A non-string value throws ClassCastException here, which leaves avatarURL
                    // empty so nothing further happens.
                    avatarURL = (String)obj;
                }
                catch (Exception e) {
                    Logger.defaultLogger.log(INFO_TAGS, "Avatar Exception: " + e.toString());
                }

                if(avatarURL != null && !avatarURL.equals("")) {
                    try {

                        // MalformedURLException is an IOException, so a bad URL is logged by the
                        // catch below.
                        URL avatarURLObj = new URL(avatarURL);
                        String avatarProtocol = avatarURLObj.getProtocol();

                        if(avatarURLObj != null &&
                                ("http".equalsIgnoreCase(avatarProtocol) || "https".equalsIgnoreCase(avatarProtocol)) &&
                                (avatarURLObj != m_proteusAvatarURL) &&
                                !avatarURLObj.toString().contains("default")) {
                            m_proteusAvatarURL = avatarURLObj;
                            Logger.defaultLogger.log(INFO_TAGS, "Avatar URL is not null: " + avatarURL);
                            // getContent blocks the calling thread for as long as the download
                            // takes.
                            InputStream avatarStream = (InputStream) avatarURLObj.getContent();
                            try {
                                // Whatever the decoder returns, null included, replaces the image;
                                // the finally closes the stream even when decoding throws.
                                m_image = BitmapFactoryInstrumentation.decodeStream(avatarStream);
                            } finally {
                                avatarStream.close();
                            }
                        }
                    } catch (IOException e) {
                        Logger.defaultLogger.logThrown(e, "AvatarProperty");
                    }
                }
            }
            else {
                Logger.defaultLogger.log(INFO_TAGS, "Avatar : obj was null");
            }
        }
        catch (Exception e) {
            Logger.defaultLogger.log(INFO_TAGS, "Avatar : Exception on getting property value: " + e.toString());
        }
    }



    /**
     * Decodes an avatar sent inline as a base64 data URI and replaces m_image with the result;
     * failures are logged by the outer catch and leave the image as it was.
     */
    public void handleProteusAvatarDataProperty(Property propToCheckFor) {
        String avatarDataB64URI = new String();

        Logger.defaultLogger.log(INFO_TAGS, "Avatar handleProteus called.");
        try {
            Object obj = propToCheckFor.getValue();
            if(obj != null) {

                Logger.defaultLogger.log(INFO_TAGS, "Avatar obj != null...");

                try {
                    avatarDataB64URI = (String)obj;
                }
                catch (Exception e) {
                    Logger.defaultLogger.log(INFO_TAGS, "Avatar Exception: " + e.toString());
                }

                if(avatarDataB64URI != null && !avatarDataB64URI.equals("")) {
                    // drop the data URI prefix before decoding
                    int prefixIndex = avatarDataB64URI.indexOf(",");
                    // For example, "data:image/png;base64,AAAA" keeps "AAAA"; with no comma,
                    // indexOf gives -1 and substring(0) keeps the whole string.
                    avatarDataB64URI = avatarDataB64URI.substring(prefixIndex + 1);
                    // Invalid base64 makes Base64.decode throw IllegalArgumentException, which is
                    // caught and logged below.
                    byte[] avatarDataB64ByteArray = Base64.decode(avatarDataB64URI, Base64.DEFAULT);
                    m_image = BitmapFactoryInstrumentation.decodeByteArray(avatarDataB64ByteArray, 0, avatarDataB64ByteArray.length);
                }
            }
            else {
                Logger.defaultLogger.log(INFO_TAGS, "Avatar : obj was null");
            }
        }
        catch (Exception e) {
            Logger.defaultLogger.log(INFO_TAGS, "Avatar : Exception on getting property value: " + e.toString());
        }
    }



    /**
     * Fixed avatar for "DCP" clients: a stock image covered by the same overlay used on contact
     * images.
     */
    public Drawable getDolbyPhoneAvatar() {
        Drawable[] layers = new Drawable[2];
        layers[0] = AppClass.getInstance().getResources().getDrawable(R.drawable.avatar_dolby);
        layers[1] = AppClass.getInstance().getResources().getDrawable(R.drawable.avatar_overlay_100px);

        return new LayerDrawable(layers);
    }

    /**
     * Chat requires a web connection, either Web or Both.
     */
    public boolean canChat() { return (m_connection == ConnectionType.Web || m_connection == ConnectionType.Both); }

    public void setAppshareURI(String uri) { m_appshareURI = uri; }

    public String getAppshareURI() { return m_appshareURI; }

    public void setAppshareStatus(String status) { m_appshareStatus = status; }

    public String getAppshareStatus() { return m_appshareStatus; }

    public void setAthenaSid(String sid) { m_athenaSid = sid; }

    public String getAthenaSid() { return m_athenaSid; }

    public void setAthenaCid(String cid) { m_athenaCid = cid; }

    public String getAthenaCid() { return m_athenaCid; }

    public void setAthenaTid(String tid) { m_athenaTid = tid; }

    public String getAthenaTid() { return m_athenaTid; }

    public void setAtlasId(String atlasId) { m_atlasId = atlasId; }

    public String getAtlasId() { return m_atlasId; }

    public void setCurrentAudioCodec(String codec) { m_codec = codec; }

    public String getCurrentAudioCodec() { return m_codec; }

    /**
     * An audio-only participant is valid while its call status is neither NONE nor DISCONNECTED.
     * Any other participant needs some connection plus either a non-empty name with a non-empty
     * first name or a valid phone number.
     */
    public boolean isVaildParticipant() {
        return getConnectionType() == ConnectionType.Audio
                ? getAudioConnectionStatus() != client_audio_connection_status_new.NONE
                && getAudioConnectionStatus() != client_audio_connection_status_new.DISCONNECTED
                : getConnectionType() != ConnectionType.None
                && (!m_name.isEmpty() && !m_name.getFirstName().equals("") || m_phone.isValidNumber());
    }
}
