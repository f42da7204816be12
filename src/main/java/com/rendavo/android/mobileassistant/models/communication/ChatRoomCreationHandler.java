/*
 * Waits for the server to confirm creation of a user group (chat room) identified by a transaction
 * ID. It then reports either success with the new group ID or failure, at most once, through the
 * listener. startListeningForRoomCreation subscribes to the Atlas session and arms a 30-second
 * timeout on a one-thread executor. Whichever comes first ends the wait: the matching creation
 * event, the timeout, a session close or cancel. takeListener hands out the listener under a lock
 * only once, and clean unsubscribes and shuts the executor down, so once clean has run the
 * executor rejects new timeouts.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.util.Log;

import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.SessionListener;
import daldario.atlas3ccl.UserGroup;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;
import daldario.atlas3ccl.protocol.Tid;
import daldario.log.Logger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ChatRoomCreationHandler implements SessionListener {
    private static final String className = "ChatRoomCreationHandler";
    /**
     * Tag sets passed to the logger: each holds the class name, a tag for this class and level,
     * and a tag for the level alone.
     */
    public static final String DEBUG_TAGS[] = {className, "mm."+className+".debug", "mm.debug" };
    public static final String INFO_TAGS[] = {className, "mm."+className+".info", "mm.info" };
    public static final String WARNING_TAGS[] = {className, "mm."+className+".warn", "mm.warning" };
    public static final String ERROR_TAGS[] = {className, "mm."+className+".error", "mm.error" };
    public static final String EXCEPTION_TAGS[] = {className, "mm."+className+".exception", "mm.exception" };
	
    public interface IChatRoomCreationListener {
    	public void onRoomCreatedSuccess(String chatRoomID);
    	public void onRoomCreatedFailed();
    }

    private static final int SECS_TO_WAIT = 30;
    private static final int THREADS_IN_POOL = 1;
    
    /**
     * clean shuts this executor down, after which schedule rejects new tasks, so a later start on
     * the same instance cannot arm a timeout.
     */
    volatile ScheduledThreadPoolExecutor m_scheduledExecutor = new ScheduledThreadPoolExecutor(THREADS_IN_POOL);
    private Atlas m_atlas = null;
    private Tid m_tid = null;
    private IChatRoomCreationListener m_listener;
    
    public ChatRoomCreationHandler(IChatRoomCreationListener listener) {
    	m_listener=listener;
    }
    
    public void cancel() {
    	if (m_atlas != null) {
    		clean();
    	}
    }
    
    public void startListeningForRoomCreation(Atlas atlas, Tid tid) {
        // Both fields are stored before the null check, so a failed start still leaves them set;
        // with a null atlas, cancel does nothing.
        m_atlas = atlas;
        m_tid = tid;
        if (atlas != null && tid != null) {
            Logger.defaultLogger.log(ChatRoomCreationHandler.DEBUG_TAGS, "starting listening on "+m_atlas.getSession().getId()+" for tid="+tid.toString());
        	atlas.getSession().addListener(this);
	        // report failure if no creation event arrives in time
	        m_scheduledExecutor.schedule(new Runnable(){ 
	            @Override
	            public void run() {
	                // If the creation event has already taken the listener, this finds null and
	                // only cleans up; otherwise, 30 seconds after the start, it reports failure.
	                IChatRoomCreationListener listener = takeListener();
	                if (listener!=null) {
	                	listener.onRoomCreatedFailed();
	                }
	            	clean();
	            }
	            }, SECS_TO_WAIT, TimeUnit.SECONDS);
        }
        else {
            Log.e("ChatRoomCreationHandler", "error could not start listening!"+m_atlas+" "+m_tid);
        }
    }
    
    public void clean() {
        Atlas atlas;
        // Swapping m_atlas out under the lock means only the first of several concurrent clean
        // calls removes the session listener; later calls see null.
        synchronized (this) {
            atlas = m_atlas;
            m_atlas=null;
            m_listener=null;
        }
        if (atlas != null ) {
            atlas.getSession().removeListener(this);
        }
        // shutdownNow also cancels a pending timeout, and it runs on every call, even when nothing
        // was being listened to.
        m_scheduledExecutor.shutdownNow();
    }

    /**
     * Returns the listener and clears it in one locked step, so the timeout and the creation event
     * cannot both report; whichever runs second gets null.
     */
    private synchronized IChatRoomCreationListener takeListener() {
        IChatRoomCreationListener listener = m_listener;
        m_listener = null;
        return listener;
    }
    
	@Override
	public void onSessionClosed(EvtCxt op, Session session, Result result, Reason reason) {
	    // A closing session ends the wait without any callback to the listener.
	    if (m_atlas!=null) {
	        clean();
	    }
	}

	@Override
	public void onClientSessionJoin(EvtCxt op, Session session,ClientSession clientSession) {
	}

	@Override
	public void onClientSessionLeave(EvtCxt op, Session session,ClientSession clientSession) {
	}

	@Override
	public void onUserGroupCreated(EvtCxt op, Result result, UserGroup userGroup) {
		Tid tid = op.getTransactionId()	;
        Logger.defaultLogger.log(ChatRoomCreationHandler.DEBUG_TAGS, "detected usergroup creation ug="+userGroup.getId()+" tid="+tid.toString()+" ... listening for tid="+tid.toString());
		// Creation events for other transactions are ignored.
		if (tid.equals(m_tid)) {
			IChatRoomCreationListener listener = takeListener();
			// The result decides between success with the group ID and failure, and clean follows
			// in both cases.
			if (result.isSuccess()) {
        		if (listener != null) {
					listener.onRoomCreatedSuccess(userGroup.getId());
				}
			}
			else {
				if (listener != null) {
					listener.onRoomCreatedFailed();
				}
			}
			clean();
		}
	}

	@Override
	public void onUserGroupDeleted(EvtCxt op, Result result, UserGroup userGroup) {
	}

}
