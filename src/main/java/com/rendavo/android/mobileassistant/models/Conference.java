/*
 * Holds the client-side state of one conference: lock, mute and recording flags with their
 * in-progress markers, feature switches, on-demand sharing values, the topic and a queue of
 * participants with raised hands. Lock, mute and recording each have a static lock object that
 * guards both the value and its changing flag. Setting the value clears the changing flag, so a
 * caller marks a change as pending with the changing setter and the later value update ends it.
 * participantRaiseHandChange keeps the raised-hand queue ordered by time, renumbers participants
 * and broadcasts the affected ones through LocalBroadcastManager.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Conference {
	private final static String className = "Conference";
	/**
	 * Static, so one lock object guards the lock state of every Conference instance; the mute and
	 * recording locks below are shared across instances the same way.
	 */
	private final static Object m_lockStateLock = new Object();
	private final static Object m_muteStateLock = new Object();
	private final static Object m_recordingStateLock = new Object();
	/**
	 * Tags attached to each debug log line written by participantRaiseHandChange.
	 */
	private final static String[] DEBUG_TAGS = { className, "mm.start.debug", "mm.debug" };

	protected volatile boolean m_isLocked = false;
	protected volatile boolean m_isLockStateChanging = false;
	protected volatile boolean m_isMuted = false;
	protected volatile boolean m_isMuteStateChanging = false;
	protected volatile boolean m_isRecording = false;
	protected volatile boolean m_isRecordingStateChanging = false;
	protected volatile boolean m_isRecordingEnabled = false;
	protected volatile boolean m_isSecurityCodeEnabled = false;
	protected volatile boolean m_isBillingEnabled = false;
	protected volatile boolean m_isDialOutEnabled = false;
	protected volatile boolean m_isNameRecordEnabled = false;
	protected volatile boolean m_audioStatus = false;
	/**
	 * Starts true, unlike the other feature switches, which start false.
	 */
	protected volatile boolean m_isMohMuteDisabled = true;
	protected volatile String m_topic = null;
	private volatile boolean m_isMusicOnHoldEnabled = false;
		
	private volatile boolean m_isCellularDataAllowed = true;
	// Can Appsharing be started in on demand scenario
	private volatile int m_appshareOnDemand = -1;
	// Can Video be started in on demand scenario
	private volatile int m_videoOnDemand = -1;
	// Can Appshare from on demand scenario be accepted
	private volatile int m_appshareOnDemandAcceptance = -1;
	// Can Video from on demand scenario be accepted
	private volatile int m_videoOnDemandAcceptance = -1;
	
	public String getTopic() {  
		return m_topic;
	}
	
	public void setTopic(String value) {
		m_topic = value;
	}
	
	/**
	 * Created on first use in participantRaiseHandChange and null before that. Entries are matched
	 * with indexOf and remove, so the participant's equals decides what counts as already queued.
	 */
	private volatile ArrayList<ConferenceParticipant> m_raisedHandQueue;
	/**
	 * Fetched again on every broadcast, so it only holds the last instance obtained.
	 */
	private LocalBroadcastManager m_localBroadcastManager;

    public boolean isLocked() {
        synchronized (m_lockStateLock) {
            return m_isLocked;
        }
    }

    public void setLocked(boolean isLocked) {
        synchronized (m_lockStateLock) {
            // The pending flag is cleared inside the same lock as the value, so a reader holding
            // the lock never sees the new value while the change still looks in progress. The
            // monitor is reentrant, so the nested synchronized call does not block.
            setLockStateChanging(false);
            m_isLocked = isLocked;
        }
    }

    public boolean isLockStateChanging() {
        synchronized (m_lockStateLock) {
            return m_isLockStateChanging;
        }
    }

    public void setLockStateChanging(boolean isLockStateChanging) {
        synchronized (m_lockStateLock) {
            m_isLockStateChanging = isLockStateChanging;
        }
    }

    public boolean isMuted() {
        synchronized (m_muteStateLock) {
            return m_isMuted;
        }
    }

    public void setMuted(boolean isMuted) {
        synchronized (m_muteStateLock) {
            // Same pattern as setLocked: a confirmed mute value ends any pending mute change.
            setMuteStateChanging(false);
            m_isMuted = isMuted;
        }
    }

    public boolean isMuteStateChanging() {
        synchronized (m_muteStateLock) {
            return m_isMuteStateChanging;
        }
    }

    public void setMuteStateChanging(boolean isMuteStateChanging) {
        synchronized (m_muteStateLock) {
            m_isMuteStateChanging = isMuteStateChanging;
        }
    }

    public boolean isRecording() {
        synchronized (m_recordingStateLock) {
            return m_isRecording;
        }
    }

    public void setRecording(boolean isRecording) {
        synchronized (m_recordingStateLock) {
            // A confirmed recording value ends any pending recording change.
            setRecordingStateChanging(false);
            m_isRecording = isRecording;
        }
    }

    /**
     * Unlike the three paired states above, these switches are plain volatile reads and writes
     * with no lock.
     */
    public boolean isRecordingEnabled() {
        return m_isRecordingEnabled;
    }

    public void setIsRecordingEnabled(boolean isRecordingEnabled) {
        m_isRecordingEnabled = isRecordingEnabled;
    }

    public boolean isSecurityCodeEnabled() {
        return m_isSecurityCodeEnabled;
    }

    public void setIsSecurityCodeEnabled(boolean isSecurityCodeEnabled) {
        m_isSecurityCodeEnabled = isSecurityCodeEnabled;
    }

    public boolean isBillingEnabled() {
        return m_isBillingEnabled;
    }

    public void setIsBillingEnabled(boolean isBillingEnabled) {
        m_isBillingEnabled = isBillingEnabled;
    }

    public boolean isDialoutEnabled() {
        return m_isDialOutEnabled;
    }

    public void setIsDialOutEnabled(boolean isDialoutEnabled) {
        m_isDialOutEnabled = isDialoutEnabled;
    }
    
    public boolean isMusicOnHoldEnabled() {
    	return m_isMusicOnHoldEnabled;
    }
    
    public void setIsMusicOnHoldEnabled(boolean isMusicOnHoldEnabled) {
    	m_isMusicOnHoldEnabled = isMusicOnHoldEnabled;
    }
    
    public boolean audioStatus() {
        return m_audioStatus;
    }

    public void setAudioStatus(boolean audioStatus) {
    	m_audioStatus = audioStatus;
    }

    public boolean isNameRecordEnabled() {
    	return m_isNameRecordEnabled;
    }

	public void setIsNameRecordEnabled(boolean isNameRecordEnabled) {
		m_isNameRecordEnabled = isNameRecordEnabled;
	}

    public boolean isMohMuteDisabled() {
    	return m_isMohMuteDisabled;
    }

	public void setisMohMuteDisabled(boolean isMohMuteDisabled) {
		m_isMohMuteDisabled = isMohMuteDisabled;
	}
	
	public boolean isRecordingStateChanging() {
        synchronized (m_recordingStateLock) {
            return m_isRecordingStateChanging;
        }
	}

	public void setRecordingStateChanging(boolean isRecordingStateChanging) {
        synchronized (m_recordingStateLock) {
            m_isRecordingStateChanging = isRecordingStateChanging;
        }
	}
	
	/**
	 * The on-demand values start at -1 and are stored and returned unchanged; this class gives
	 * them no further meaning.
	 */
	public void setAppshareOnDemand(int value) {
		m_appshareOnDemand = value;
	}

	public int getAppshareOnDemand() {
		return m_appshareOnDemand;
	}

	public void setVideoOnDemand(int value) {
		m_videoOnDemand = value;
	}

	public int getVideoOnDemand() {
		return m_videoOnDemand;
	}
	
	public void setAppshareAccaptance(int value) {
		m_appshareOnDemandAcceptance = value;
	}

	public int getAppshareAcceptance() {
		return m_appshareOnDemandAcceptance;
	}

	public void setVideoAccaptance(int value) {
		m_videoOnDemandAcceptance = value;
	}

	public int getVideoAcceptance() {
		return m_videoOnDemandAcceptance;
	}
	
	/**
	 * A non-null time means the hand is raised, and null means it is lowered. Only participants
	 * whose queue data changed go into the broadcast list: the new entry on a raise, or the
	 * renumbered rest on a lower that was not at the tail.
	 */
	public void participantRaiseHandChange(ConferenceParticipant participant, Date hasRaisedHandTime) {
		boolean hasRaisedHand = hasRaisedHandTime != null ? true : false;
		
		if (m_raisedHandQueue == null)
			m_raisedHandQueue = new ArrayList<ConferenceParticipant>();
		
		ArrayList<ConferenceParticipant> participants = new ArrayList<ConferenceParticipant>();
		
		if (hasRaisedHand) {
			
			// add the participant to the queue unless already queued
			int position = m_raisedHandQueue.indexOf(participant);
			if (position == -1) {
				// A repeated raise for a participant who is already queued adds nothing and leaves
				// the broadcast list empty, though the time is still overwritten below.
				m_raisedHandQueue.add(participant);
				participants.add(participant);
			}
		} else {
			
			// check that the participant is queued before removing them
			int position = m_raisedHandQueue.indexOf(participant);
			if (position != -1) {
				position = m_raisedHandQueue.indexOf(participant);
				m_raisedHandQueue.remove(participant);
				// After removal, the size equals the old position only when the removed entry was
				// last, so nobody behind it moved. For example, in queue [A,B,C], lowering B gives
				// position 1 and size 2, so A becomes 1, C becomes 2 and both are broadcast.
				// Lowering C gives position 2 and size 2, so nothing is renumbered.
				if (position != m_raisedHandQueue.size()) {
					for (int j = 0; j < m_raisedHandQueue.size(); j++) {
						ConferenceParticipant localParticipant = m_raisedHandQueue.get(j);
						// Orders are 1-based and follow the current list order, which is the order
						// left by the previous sort.
						localParticipant.setRaisedHandOrder(j + 1);
						participants.add(localParticipant);
					}
				}
			}
		}
		
		// set participant's raising hand data
		participant.setHasRaisedHand(hasRaisedHand);
		// The time must be set before the sort because the comparator reads it; otherwise a newly
		// added participant would be compared with a null or stale time.
		participant.setRaisedHandTime(hasRaisedHandTime);
		
		// sort the raised hand queue
		Collections.sort(m_raisedHandQueue, Conference.ConfPartRaiseHandComparator);
		Logger.defaultLogger.log(DEBUG_TAGS, "+++ new sorted riased hand queue: " + m_raisedHandQueue.toString());
		
		// set participant's raised hand order number
		int order = m_raisedHandQueue.indexOf(participant) + 1;
		// For a lowered participant indexOf returns -1, giving 0, so the order is set to null
		// instead.
		Integer raisedHandOrder = hasRaisedHand ? order : null;
		participant.setRaisedHandOrder(raisedHandOrder);
		Logger.defaultLogger.log(DEBUG_TAGS, "+++ participant raised hand order: " + raisedHandOrder);
		
		// send a list of updated users' info associated with updated raised hand data
		Intent intent = new Intent("notification.participant.raised.hand.queue.change");
		// Receivers get the changed participant's ID and, separately, the list of participants
		// whose queue data was updated.
		intent.putExtra("com.rendavo.android.mobileassistant.participant_id_extra", participant.getPID());
		intent.putExtra("raised.hand.participant.update.queue", participants);
		// Uses the application instance from AppClass as the context for the local broadcast.
		m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());
		m_localBroadcastManager.sendBroadcast(intent);
    }
	
	public void setIsCellularDataAllowed(boolean isCellularDataAllowed){
    	m_isCellularDataAllowed = isCellularDataAllowed;
    }
    
    public boolean getIsCellularDataAllowed(){
    	return m_isCellularDataAllowed;
    }
    
    /**
     * Sorts by raised-hand time, earliest first. Every participant in the sorted list must have a
     * non-null time, or compareTo throws NullPointerException. Lowered participants are removed
     * before the sort, so only raised ones are compared.
     */
    public static Comparator<ConferenceParticipant> ConfPartRaiseHandComparator = new Comparator<ConferenceParticipant>() {
		@Override
		public int compare(ConferenceParticipant x, ConferenceParticipant y) {
			// ascending order
			return x.getRaisedHandTime().compareTo(y.getRaisedHandTime());
		}
	};
    
}
