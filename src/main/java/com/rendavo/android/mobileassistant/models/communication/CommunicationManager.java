/*
 * Keeps one connection to an Atlas server for a conference session as a singleton, and passes most
 * conference requests through an operation queue gated on connection and permission state.
 * initCommunication takes the server, token and session from a validation response. It then queues
 * a connect, or a reconnect when a client session id is stored in a local one-row database table.
 * Atlas callbacks (onSessionConnect, onError and the property events) move m_atlasState from
 * Connecting to Connected to Ready, and each change through setAtlasState reruns the queue. Each
 * request method wraps a ConferenceHandler, DialInHandler or DialOutHandler call in an Operation
 * that names the lowest AtlasState and PermissionState it needs, and unmet operations wait for a
 * later pass. immediateShutdown tears down the connection, the handlers, the pending stall check
 * and the stored client session id.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;

import daldario.log.Logger;
import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.AtlasListener;
import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.ClientType;
import daldario.atlas3ccl.ConnectionParams;
import daldario.atlas3ccl.LogTargetAtlas;
import daldario.atlas3ccl.Permission;
import daldario.atlas3ccl.PermissionsBuilder;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.PropertyBag;
import daldario.atlas3ccl.PropertyBagListener;
import daldario.atlas3ccl.PropertyMap;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.protocol.CCLResult;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;
import daldario.atlas3ccl.protocol.Tid;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the AtlasListener for connect results and errors and as the PropertyBagListener for
 * session properties; both feed state changes into the operation queue.
 */
public class CommunicationManager implements AtlasListener, PropertyBagListener
{
	private static final String className = "CommunicationManager";

	/**
	 * Each tag array begins with className so every log line from this class carries it; the
	 * debug, info and error sets also add a "mm.start.*" tag, while the warning set adds two plain
	 * tags.
	 */
	private static final String[] DEBUG_TAGS = { className, "mm.start.debug", "mm.debug" };

	private static final String[] INFO_TAGS = { className, "mm.start.info", "mm.info" };

	private static final String[] WARNING_TAGS = { className, "mm.warn", "mm.warning" };

	private static final String[] ERROR_TAGS = { className, "mm.start.error", "mm.error" };

	/**
	 * Assigned only inside the synchronized getInstance, so the one instance lives for the rest of
	 * the process.
	 */
	private static CommunicationManager instance;
	/**
	 * Sizes the stall-check scheduler; a single thread suffices because onSessionConnect cancels
	 * any pending check before scheduling the next one.
	 */
	private static final int THREADS_IN_POOL = 1;
	/**
	 * Used as the delay for the stall check together with TimeUnit.SECONDS.
	 */
	private static final int SECS_TO_WAIT = 300;
	/**
	 * Guards both queues in AddOperationRunnable and runOperations. Java monitors are reentrant,
	 * so runOperations can take it again while AddOperationRunnable already holds it. Every exec
	 * runs while this lock is held, so a slow exec holds up all other enqueues and state-driven
	 * passes until it returns.
	 */
	private static final Object m_operationLock = new Object();

	/**
	 * Passed as the plugin name in ConnectionParams on both the connect and the reconnect path.
	 */
	private static final String m_serverPluginName = "pleiades";

	/**
	 * Its ordinals (detached 0, attached 1) are compared in onError against the Integer value of
	 * the "session.audio.service" property, matching the literal 1 and 0 checks in the property
	 * callbacks.
	 */
	public enum SessionAudioServiceState
	{
		SessionAudioServiceDetached, SessionAudioServiceAttached
	}

	/**
	 * The ordinal order is what runOperations compares, so an operation that requires NotReady
	 * runs whatever the current permission state is.
	 */
	public enum PermissionState
	{
		NotReady, Ready
	}

	/**
	 * The ordinal order is the progress of a connection, and runOperations treats a requirement as
	 * met when the current ordinal is at least the required one. For example, an operation
	 * requiring Connected (4) is deferred at Connecting (3) and runs at Connected (4) or Ready
	 * (5). Inserting or reordering values changes which queued operations can run.
	 */
	public enum AtlasState
	{
		None, NotReadyToConnect, NotConnected, Connecting, Connected, Ready
	}

	/**
	 * A unit of queued work. runOperations calls exec only when both required states are reached,
	 * on whatever thread triggered that pass, and an exception from exec is logged and the
	 * operation is dropped, not retried.
	 */
	public interface Operation
	{
		public void exec();

		public AtlasState getRequiredAtlasState();

		public PermissionState getRequiredPermissionState();
	}

	/**
	 * Null before the first connect and after immediateShutdown; while it is null, setAtlasState
	 * and setPermissionState accept only the lowest states.
	 */
	private volatile Atlas m_atlas;
	private volatile DialInHandler m_dialInHandler;
	private volatile DialOutHandler m_dialOutHandler;
	/**
	 * Registered on each successful onSessionConnect and unregistered only by
	 * immediateShutdown(true).
	 */
	private final NetworkStateReceiver m_internetConnectionWatcher = new NetworkStateReceiver();

	/**
	 * Several methods write this field directly (initCommunication, onError, onConnectionError,
	 * connectToAtlas, reconnectToAtlas, immediateShutdown); those writes start no queue pass, only
	 * setAtlasState and setPermissionState do.
	 */
	private volatile AtlasState m_atlasState = AtlasState.None;
	private volatile PermissionState m_permissionState = PermissionState.NotReady;
	/**
	 * The last response accepted by initCommunication; getValidationResponse hands it out only
	 * once the state is Connecting or later.
	 */
	private volatile ValidationManagerResponse m_response = null;

	private volatile String m_token = null;
	public volatile String m_server = null;
	private volatile String m_sessionName = null;
	private volatile String m_permissionLevel = null; // "elevated" in moderator mode
	/**
	 * Published as the "participant.id" property of the local client session on each successful
	 * connect.
	 */
	private volatile String m_participantId = null;
	private ClientType m_clientType = null;

	private volatile String m_avatarInfo = null;

	/**
	 * Stays -1 until a failed onSessionConnect or an onError stores the Result value; m_result
	 * holds the matching logger string, or "Invalid Session ID" when initCommunication finds the
	 * token and session id disagree.
	 */
	private volatile int m_errorCode = -1;
	private volatile String m_result = null;

	/**
	 * Comes from the response's participant sync code; published as "client.sync_code" and handed
	 * to DialOutHandler in requestDialout.
	 */
	private volatile String m_clientSyncCode = null;
	/**
	 * Recomputed by checkAndSetClientNumber on each successful connect; while it is null the two
	 * autosync properties are not defined.
	 */
	private volatile String m_clientMobilePhoneNumber = null;

	// Listeners
	private volatile MessageControl.IConferenceRoomNotifications m_roomListener = null;
	/**
	 * These listeners are copied into the new ConferenceHandler and ChatHandler inside
	 * onSessionConnect. A listener registered after that point reaches only the callbacks this
	 * class makes itself, not the handlers that already exist.
	 */
	private volatile MessageControl.IConferenceParticipantNotifications m_partListener = null;
	private volatile MessageControl.IConferenceControlNotifications m_controlListener = null;
	private volatile MessageControl.IConferenceNotifications m_conferenceListener = null;
	private volatile MessageControl.IChatNotifications m_chatListener = null;

	// Handlers
	public volatile ConferenceHandler m_conferenceHandler = null;
	/**
	 * Created per successful connection around the local client session; nothing in this class
	 * resets it on shutdown.
	 */
	private volatile ChatHandler m_chatHandler = null;

	// Queued chains of operations
	private volatile LinkedBlockingQueue<Operation> m_operationQueue = new LinkedBlockingQueue<Operation>();
	/**
	 * Scratch list for operations whose states were not met during a pass; they are appended back
	 * to m_operationQueue at the end of that pass, so their relative order is kept.
	 */
	private final LinkedBlockingQueue<Operation> m_delayedOperationQueue = new LinkedBlockingQueue<Operation>();
	/**
	 * Stops reentry: an exec that changes state calls runOperations again on the same thread, and
	 * because the lock is reentrant only this flag makes that nested call return. State changes
	 * made inside a pass therefore do not retry operations already deferred in that pass; those
	 * wait for the next pass.
	 */
	private volatile boolean m_queueOperating = false;

	/**
	 * Single-thread scheduler that runs the stall check; package-private like m_stateChangingOps.
	 */
	volatile ScheduledThreadPoolExecutor m_stagnationWatcher = new ScheduledThreadPoolExecutor(THREADS_IN_POOL);

	/**
	 * Handle to the pending stall check, kept so a new connect or a shutdown can cancel it with
	 * cancel(false), which does not interrupt a check already running.
	 */
	private volatile ScheduledFuture<?> m_stagnationFuture = null;

	/**
	 * Entries are removed by checkAndRemoveTimeout when the changed key matches the watched key,
	 * and the whole map is cleared by immediateShutdown.
	 */
	volatile ConcurrentHashMap<String, String> m_stateChangingOps = new ConcurrentHashMap<String, String>();

	/**
	 * Compares the state with equality rather than ordinal, so reaching Ready (audio service
	 * attached) or falling to NotConnected both suppress the stall report.
	 */
	private final Runnable m_stagnationWatcherRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (getAtlasState() == AtlasState.Connected)
			{
				if (m_conferenceListener != null)
				{
					m_conferenceListener.onConferenceConnectionStalled();
				}
			}
		}
	};

	private final ExecutorService m_threadPool = Executors.newSingleThreadExecutor();

	/**
	 * Given to each new ConferenceHandler; its two callbacks go through setPermissionState, so a
	 * change to Ready starts a pass that releases operations requiring PermissionState.Ready, such
	 * as rename, lock and replay-name.
	 */
	private MessageControl.ICommunicationNotifications m_commListener = new MessageControl.ICommunicationNotifications()
	{
		@Override
		public void onPermissionReadyState()
		{
			setPermissionState(PermissionState.Ready);
		}

		@Override
		public void onPermissionUnReadyState()
		{
			setPermissionState(PermissionState.NotReady);
		}
	};

	/**
	 * Wraps the "client_session" table, which holds at most one client session id; each access
	 * opens and closes it.
	 */
	private final ClientSessionDBAdapter m_dbHelper;

	// singleton constructor - public access prevented
	private CommunicationManager()
	{
		super();
		Logger.defaultLogger.log(DEBUG_TAGS, "client.sync_code is: {0}", m_clientSyncCode);
		// Built once per process because the constructor runs only from getInstance.
		m_dbHelper = new ClientSessionDBAdapter("client_session", ClientSessionDbTable.getAllColumns());
		// The app version must split into exactly four integers; otherwise the
		// IllegalArgumentException leaves getInstance without assigning instance, so the next
		// getInstance call tries again. For example, {2, 1, 0, 15} becomes a ClientType with
		// versions 2, 1, 0 and 15.
		RequestParameters rp = new RequestParameters(AppClass.getInstance());
		int[] versionNumbers = rp.getAppVersionAsFourInts();
		if (versionNumbers.length != 4)
		{
			throw new IllegalArgumentException("App version number must be parseable as four integers.");
		}
		m_clientType = new ClientType("MobileMeet_Android", versionNumbers[0], versionNumbers[1], versionNumbers[2], versionNumbers[3]);
		Logger.defaultLogger.log(WARNING_TAGS, "clientType: {0}", m_clientType);
	}

	/**
	 * The enqueue is handed to the pool's thread so the caller never waits on m_operationLock while
	 * an exec is running. One thread takes them in turn, so operations reach the queue in the order
	 * they were added (endConference relies on close-session coming before shutdown).
	 */
	private void addOperation(Operation operation)
	{
		Logger.defaultLogger.log(DEBUG_TAGS, "adding operation to queue");
		Runnable addOp = new AddOperationRunnable(operation);
		m_threadPool.execute(addOp);
	}

	/**
	 * Runs on m_threadPool and holds m_operationLock while it adds the operation and runs a pass,
	 * so a pass triggered by a new request runs on the pool thread, not the caller's.
	 */
	private class AddOperationRunnable implements Runnable
	{
		private volatile Operation m_operation;

		public AddOperationRunnable(Operation op)
		{
			m_operation = op;
		}

		@Override
		public void run()
		{
			synchronized (m_operationLock)
			{
				// A null operation is ignored and starts no pass.
				if (m_operation != null)
				{
					m_operationQueue.add(m_operation);
					// runOperations takes the same lock again; reentrancy makes that allowed on
					// this thread.
					runOperations();
				}
			}

		}
	}

	/**
	 * Runs every queued operation whose required states are met; the others are queued again.
	 */
	private void runOperations()
	{
		synchronized (m_operationLock)
		{
			// A nested call from inside an exec on this thread returns here; callers on other
			// threads are already blocked on the lock until the running pass finishes.
			if (m_queueOperating == true)
			{
				return;
			}
			m_queueOperating = true;
			if (m_operationQueue.isEmpty())
			{
				m_queueOperating = false;
				return;
			}
			Operation poll;
			// The loop drains the queue once. When an exec calls connectToAtlas, that clears the
			// queue, which ends the loop early.
			while (!m_operationQueue.isEmpty())
			{
				poll = m_operationQueue.poll();
				if (poll != null)
				{
					// Both gates compare ordinals. With state Connecting and permission Ready, an
					// operation requiring Connected and NotReady is deferred (3 < 4), while one
					// requiring NotConnected and NotReady runs (3 ≥ 2, 1 ≥ 0).
					if ((getAtlasState().ordinal() >= poll.getRequiredAtlasState().ordinal())
					        && (getPermissionState().ordinal() >= poll.getRequiredPermissionState().ordinal()))
					{
						try
						{
							// Whatever exec throws, including a NullPointerException when a
							// handler field is null, is logged and the operation is discarded.
							poll.exec();
						}
						catch (Exception e)
						{
							Logger.defaultLogger.logThrown(e);
						}
					}
					else
					{
						try
						{
							// The queue is unbounded, so put does not block in practice.
							m_delayedOperationQueue.put(poll);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
			}

			// Deferred operations go back in their original order and wait for the next pass,
			// which starts on a state change or on the next addOperation.
			if (m_delayedOperationQueue.size() > 0)
			{
				m_operationQueue.addAll(m_delayedOperationQueue);
				m_delayedOperationQueue.clear();
			}
			m_queueOperating = false;
		}
	}

	private void setAtlasState(AtlasState state)
	{
		Logger.defaultLogger.log(INFO_TAGS, "setAtlasState: old={0} new={1}", m_atlasState, state);
		// With no connection, only None, NotReadyToConnect and NotConnected are accepted; a late
		// request for Connected or Ready is dropped without a pass, and lower states are set
		// without a pass.
		if (m_atlas == null)
		{
			if (state.ordinal() <= AtlasState.NotConnected.ordinal())
			{
				m_atlasState = state;
			}
		}
		else
		{
			// Only a real change starts a pass; repeating the current state just rewrites the
			// field.
			if (!state.equals(m_atlasState))
			{
				m_atlasState = state;
				// The pass runs on the calling thread, typically an Atlas callback thread, under
				// m_operationLock.
				runOperations();
			}
			else
			{
				m_atlasState = state;
			}
		}

	}

	public AtlasState getAtlasState()
	{
		return m_atlasState;
	}

	public String getAtlasServer()
	{
		return m_server;
	}

	public PermissionState getPermissionState()
	{
		return m_permissionState;
	}

	/**
	 * m_atlas is dereferenced without a check, so this must be called only while a connection
	 * exists.
	 */
	public Session getSession()
	{
		return m_atlas.getSession();
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	public String getErrorMessage()
	{
		return m_result;
	}

	/**
	 * Same rules as setAtlasState: with no connection, only NotReady is accepted, and with a
	 * connection only a change starts a queue pass.
	 */
	public void setPermissionState(PermissionState state)
	{
		Logger.defaultLogger.log(INFO_TAGS, "setPermissionState: old={0} new={1}", m_permissionState, state);
		if (m_atlas == null)
		{
			if (state.ordinal() <= PermissionState.NotReady.ordinal())
			{
				m_permissionState = state;
			}
		}
		else
		{
			if (!state.equals(m_permissionState))
			{
				m_permissionState = state;
				runOperations();
			}
			else
			{
				m_permissionState = state;
			}
		}
	}

	/**
	 * Reports true whenever the participant manager returns a non-null waiting room object;
	 * reconnectToAtlas uses it to decide whether to clear the queue.
	 */
	private boolean getWaitingRoomState()
	{
		boolean isWaitingRoom = false;

		Object mRoom = MeetingControl.getInstance().getParticipantManager().getWaitingRoom();
		if (mRoom != null)
		{
			isWaitingRoom = true;
		}

		return isWaitingRoom;
	}

	/**
	 * Synchronized lazy creation: concurrent first calls cannot build two instances.
	 */
	public static synchronized CommunicationManager getInstance()
	{
		if (instance == null)
		{
			instance = new CommunicationManager();
		}
		return instance;
	}

	/**
	 * With a null response, the answer is whether the state has reached Connecting. With a
	 * response, true needs server, token and session to all match the stored values and a state of
	 * Connecting or later; any mismatch falls through to false. If a response getter returns null,
	 * the NullPointerException from equals is caught and the null-response rule is used instead.
	 */
	public boolean isCommunicationActive(ValidationManagerResponse validationResponse)
	{
		if (m_atlasState != null)
		{
			if (validationResponse == null)
			{
				if (m_atlasState.ordinal() < AtlasState.Connecting.ordinal())
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				try
				{
					if (validationResponse.getServerTargetName().equals(m_server)
					        && validationResponse.getServerTokenString().equals(m_token)
					        && validationResponse.getSessionIdString().equals(m_sessionName))
					{
						if (m_atlasState.ordinal() < AtlasState.Connecting.ordinal())
						{
							return false;
						}
						else
						{
							return true;
						}
					}
				}
				catch (NullPointerException ex)
				{
					if (m_atlasState.ordinal() < AtlasState.Connecting.ordinal())
					{
						return false;
					}
					else
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isModeratorMode()
	{
		if (m_permissionLevel != null && m_permissionLevel.equals("elevated"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Hides the stored response until a connection attempt has started.
	 */
	public ValidationManagerResponse getValidationResponse()
	{
		if (getAtlasState().ordinal() >= AtlasState.Connecting.ordinal())
		{
			return m_response;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Accepts the response when its validation result is at most 1, its server, token and session
	 * id are non-null, and the token contains the session id as a substring. For example, session
	 * "abc" with token "t-abc-9" passes, while token "t-9" is rejected and sets m_result. A true
	 * return means a connect was queued, not that the connection is up.
	 */
	public boolean initCommunication(ValidationManagerResponse response)
	{
		if (response != null)
		{
			if ((response.getValidationResult() <= 1) && (response.getServerTargetName() != null)
			        && (response.getServerTokenString() != null) && (response.getSessionIdString() != null)
			        && response.getServerTokenString().contains(response.getSessionIdString()))
			{
				// Written directly, without a pass. Because Connecting (3) is above NotConnected
				// (2), the connect operation queued below passes its gate on the next pass unless
				// the state drops first.
				m_atlasState = AtlasState.Connecting;
				m_response = response;
				m_server = response.getServerTargetName();
				m_token = response.getServerTokenString();
				m_sessionName = response.getSessionIdString();
				m_permissionLevel = response.getClientPermissionString();
				m_participantId = response.getParticipantId();
				m_clientSyncCode = response.getParticipantSynccode();

				// Read before queueing: a non-null id is one stored on an earlier successful
				// connect and not yet released, so the operation reconnects with it instead of
				// connecting fresh.
				final String clientSessionId = getStoredClientSessionId();
				if (clientSessionId != null) Logger.defaultLogger.log(INFO_TAGS, "client session ID not null : {0}", clientSessionId);

				this.addOperation(new Operation()
				{
					@Override
					public AtlasState getRequiredAtlasState()
					{
						return AtlasState.NotConnected;
					}

					@Override
					public void exec()
					{
						// connect to Atlas
						if (clientSessionId == null)
							connectToAtlas(true);
						else
							reconnectToAtlas(clientSessionId);
					}

					@Override
					public PermissionState getRequiredPermissionState()
					{
						return PermissionState.NotReady;
					}
				}

				);

				return true;
			}

			// Only the case where both strings are present but the token lacks the session id is
			// logged and gets a message; other rejections return false and leave m_result
			// untouched.
			if ((response.getSessionIdString() != null) && (response.getServerTokenString() != null)
			        && !response.getServerTokenString().contains(response.getSessionIdString()))
			{
				Logger.defaultLogger.log(WARNING_TAGS,
				        "initCommunication ERROR : SessionID {0} mismatch with Server Token {1}",
				        response.getSessionIdString(), response.getServerTokenString());
				m_result = "Invalid Session ID";
			}
		}
		return false;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ///
	// /// IMPLEMENTATION OF ATLASLISTENER INTERFACE
	// ///
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Session Connect Callback
	@Override
	public void onSessionConnect(EvtCxt context, Result result, Session session, ClientSession localclientsession)
	{
		// On success this publishes client properties, builds the handlers and notifies listeners;
		// on failure it picks a recovery path by result code.
		Logger.defaultLogger.log(INFO_TAGS, "onSessionConnect result --> {0}", result.toLoggerString());
		if (result.isSuccess())
		{
			final HashMap<String, String> ctx = new HashMap<String, String>();
			// The connectivity receiver is registered on the application context, so it outlives
			// any activity until immediateShutdown(true) removes it.
			AppClass.getInstance().registerReceiver(m_internetConnectionWatcher,
			        new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			if (localclientsession != null)
			{
				// Persisting the id lets a later initCommunication reconnect as the same client
				// session rather than as a new one.
				storeClientSessionId(localclientsession.getId());
				Logger.defaultLogger.log("mm.atlas.audit", "onSessionConnect -- clientSessionID = {0}", localclientsession.getId());
				ctx.put("clientSessionID", localclientsession.getId());
			}

			// Moving to Connected starts a queue pass on this callback thread.
			setAtlasState(AtlasState.Connected);

			// Session property events drive the Connected/Ready switch through
			// "session.audio.service".
			session.getProperyBag().addListener(this);

			// Cancelling first keeps at most one stall check pending. After 300 seconds (5 minutes),
			// a connection still at Connected, with no audio service reaching Ready, is reported
			// as stalled.
			if (m_stagnationFuture != null)
			{
				m_stagnationFuture.cancel(false);
			}
			m_stagnationFuture = m_stagnationWatcher.schedule(m_stagnationWatcherRunnable, SECS_TO_WAIT, TimeUnit.SECONDS);

			// Each of the four client properties follows one pattern: update it when the bag
			// already has it, for example after a reconnect with a stored client session,
			// otherwise define it with read and update rights for this client session and
			// read-only rights for the session.
			PropertyBag bag = localclientsession.getProperyBag();
			Property prop = bag.getProperty("client.os");
			if (prop != null)
			{
				prop.update("AND");
			}
			else
			{
				// client.os
				PermissionsBuilder builder = new PermissionsBuilder();
				// Permission values are bit flags, combined here with OR.
				int clientPermissions = Permission.READ.getValue() | Permission.UPDATE.getValue();
				builder.setPermission(m_atlas.getClientSession(), clientPermissions);
				builder.setPermission(m_atlas.getSession(), Permission.READ.getValue());
				bag.defineProperty("client.os", Property.Type.STRING, "AND", builder);
			}
			ctx.put("client.os", "AND");

			prop = bag.getProperty("client.type");
			if (prop != null)
			{
				prop.update("MM");
			}
			else
			{
				PermissionsBuilder builder = new PermissionsBuilder();
				int clientPermissions = Permission.READ.getValue() | Permission.UPDATE.getValue();
				builder.setPermission(m_atlas.getClientSession(), clientPermissions);
				builder.setPermission(m_atlas.getSession(), Permission.READ.getValue());
				bag.defineProperty("client.type", Property.Type.STRING, "MM", builder);
			}
			ctx.put("client.type", "MM");

			prop = bag.getProperty("participant.id");
			if (prop != null)
			{
				prop.update(m_participantId);
			}
			else
			{
				PermissionsBuilder builder = new PermissionsBuilder();
				int clientPermissions = Permission.READ.getValue() | Permission.UPDATE.getValue();
				builder.setPermission(m_atlas.getClientSession(), clientPermissions);
				builder.setPermission(m_atlas.getSession(), Permission.READ.getValue());
				bag.defineProperty("participant.id", Property.Type.STRING, m_participantId, builder);
			}
			ctx.put("participant.id", m_participantId.toString());

			prop = bag.getProperty("client.sync_code");
			if (prop != null)
			{
				prop.update(m_clientSyncCode);
			}
			else
			{
				PermissionsBuilder builder = new PermissionsBuilder();
				int clientPermissions = Permission.READ.getValue() | Permission.UPDATE.getValue();
				builder.setPermission(m_atlas.getClientSession(), clientPermissions);
				builder.setPermission(m_atlas.getSession(), Permission.READ.getValue());
				bag.defineProperty("client.sync_code", Property.Type.STRING, m_clientSyncCode, builder);
			}

			// Autosync properties are published only when VoIP is not starting; an exception from
			// the VoIP check leaves this false.
			boolean voipStarting = false;

			try
			{
				voipStarting = VoipManager.getInstance().isVoipStarting();
			}
			catch (Exception e1)
			{
				// treated as not starting
			}

			if (!voipStarting)
			{
				// auto sync
				checkAndSetClientNumber();
				Logger.defaultLogger.log(DEBUG_TAGS, "the local number to sync with is {0}", m_clientMobilePhoneNumber);
				// When a number was found it is published twice, as "client.audio.autosync" and as
				// "client.audio.phonenumber", with the same value and permissions.
				if (m_clientMobilePhoneNumber != null)
				{
					// client.audio.autosync
					PermissionsBuilder builder = new PermissionsBuilder();
					int clientPermissions = Permission.READ.getValue() | Permission.UPDATE.getValue();
					builder.setPermission(m_atlas.getClientSession(), clientPermissions);
					builder.setPermission(m_atlas.getSession(), Permission.READ.getValue());
					bag.defineProperty("client.audio.autosync", Property.Type.STRING, m_clientMobilePhoneNumber, builder);

					// phone number
					PermissionsBuilder builderd = new PermissionsBuilder();
					int clientPermissionsd = Permission.READ.getValue() | Permission.UPDATE.getValue();
					builderd.setPermission(m_atlas.getClientSession(), clientPermissionsd);
					builderd.setPermission(m_atlas.getSession(), Permission.READ.getValue());
					bag.defineProperty("client.audio.phonenumber", Property.Type.STRING, m_clientMobilePhoneNumber, builderd);
				}
			}

			Logger.defaultLogger.log(DEBUG_TAGS, "updating name: the client session id is {0}", localclientsession.getId());
			// The rename is queued, not sent directly; it needs Connected and
			// PermissionState.Ready, so it runs once the conference handler reports permissions
			// ready.
			String userName = UserManager.getInstance().getUserName().toString();

			if (userName.isEmpty() && "".equals(userName))
			{
				Logger.defaultLogger.log(ERROR_TAGS, "not updating name: the session id is {0}", session.getId());
				Logger.defaultLogger.log(ERROR_TAGS, "not updating name: the name is blank");
			}
			else
			{
				Logger.defaultLogger.log(DEBUG_TAGS, "updating name: the session id is {0}", session.getId());
				Logger.defaultLogger.log(DEBUG_TAGS, "updating name: the name is {0}", userName);
				requestParticipantRename(session, localclientsession.getId(), userName);
			}

			// A new handler is built for each successful connect, and it captures the listener
			// fields as they are at this moment.
			m_conferenceHandler = new ConferenceHandler(m_atlas);
			m_conferenceHandler.registerCommunicationListener(m_commListener);
			m_conferenceHandler.registerConferenceListener(m_conferenceListener);
			m_conferenceHandler.registerRoomListener(m_roomListener);
			m_conferenceHandler.registerParticipantListener(m_partListener);
			m_conferenceHandler.registerControlListener(m_controlListener);

			// The chat handler is tied to the local client session returned by this connect.
			m_chatHandler = new ChatHandler(localclientsession);
			m_chatHandler.registerChatListener(m_chatListener);

			if (m_conferenceListener != null)
			{
				m_conferenceListener.onConferenceStart(session);
			}

			if (m_chatListener != null)
			{
				m_chatListener.onInitialization();
			}
		}
		else
		{
			// Stored so callers can read the failure through getErrorCode and getErrorMessage.
			m_errorCode = result.getValue();
			m_result = result.toLoggerString();

			if (m_errorCode == -105)
			{
				Logger.defaultLogger.log(WARNING_TAGS, "onSessionConnect ERROR -105: BAD CLIENT SESSION ID!");
				Logger.defaultLogger.log(WARNING_TAGS, result.toLoggerString());

				// Logged as a bad client session id: connectToAtlas(false) shuts down the current
				// connection, which also deletes the stored id, clears both queues and connects
				// again with no client session id, so the retry starts a new client session.
				connectToAtlas(false);
			}
			else if (m_errorCode == -104)
			{
				Logger.defaultLogger.log(WARNING_TAGS, "onSessionConnect ERROR -104: BAD SESSION ID!");
				Logger.defaultLogger.log(WARNING_TAGS, result.toLoggerString());

				// Logged as a bad session id; this is not retried, and the stored client session
				// id is released.
				onConnectionError(m_errorCode);
			}
			else if (m_errorCode == -121)
			{
				Logger.defaultLogger.log(WARNING_TAGS, "onSessionConnect ERROR -121: Conference is Full!");
				Logger.defaultLogger.log(WARNING_TAGS, result.toLoggerString());

				// Logged as a full conference; handled the same way as a bad session id.
				onConnectionError(m_errorCode);
			}
			else
			{
				Logger.defaultLogger.log(WARNING_TAGS, "onSessionConnect failed");
				Logger.defaultLogger.log(WARNING_TAGS, result.toLoggerString());

				// Any other failure code takes the same path as -104 and -121.
				onConnectionError(m_errorCode);
			}
		}
	}

	@Override
	public void onError(EvtCxt context, Result result)
	{
		// Every error first forces the state to NotConnected by direct write, so no pass runs
		// unless a case below calls setAtlasState.
		Logger.defaultLogger.log(WARNING_TAGS, result.toLoggerString());

		// Disconnect
		m_atlasState = AtlasState.NotConnected;
		m_errorCode = result.getValue();

		switch (m_errorCode)
		{
			// These two codes only notify the conference listener; the codes not listed change
			// only the state and error code.
			case -113:
			case -105:
				if (m_conferenceListener != null)
				{
					m_conferenceListener.onConferenceConnectionFailed(m_errorCode);
				}
				break;

			case -332:
				// For this code the state is rebuilt from the audio service property: value 1
				// gives Ready and marks the meeting ready, any other value gives Connected, and a
				// missing property leaves NotConnected. Since the field was just set to
				// NotConnected, setAtlasState sees a change and runs a pass.
				Property prop_Audio = m_atlas.getSession().getProperyBag().getProperty("session.audio.service");
				if (prop_Audio != null)
				{
					if (((Integer) prop_Audio.getValue()) == SessionAudioServiceState.SessionAudioServiceAttached.ordinal())
					{
						setAtlasState(AtlasState.Ready);
						MeetingControl.getInstance().setIsConfReady(true);
					}
					else
					{
						setAtlasState(AtlasState.Connected);
					}
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Sets the state by direct write with no pass and keeps m_atlas. Deleting the stored id makes
	 * the next initCommunication connect fresh instead of reconnecting.
	 */
	private void onConnectionError(int errorCode)
	{
		// Disconnect
		m_atlasState = AtlasState.NotConnected;

		if (m_conferenceListener != null)
		{
			m_conferenceListener.onConferenceConnectionFailed(errorCode);
		}

		releaseStoredClientSessionId();
	}

	private void checkAndSetClientNumber()
	{
		// Reset first so a number chosen on an earlier connect is not reused; it stays null when
		// no phone passes isValidNumber.
		m_clientMobilePhoneNumber = null;
		List<Phone> phoneList = UserManager.getInstance().getUserPhones();
		Phone mobilePhone = UserManager.getInstance().getUserPhone(Phone.MOBILE_LABEL);
		Phone workPhone = UserManager.getInstance().getUserPhone(Phone.WORK_LABEL);

		// prefer the mobile phone number
		if (mobilePhone != null && mobilePhone.isValidNumber())
		{
			m_clientMobilePhoneNumber = mobilePhone.toAutoSyncString();
			// otherwise the work phone number if available
		}
		else if (workPhone != null && workPhone.isValidNumber())
		{
			m_clientMobilePhoneNumber = workPhone.toAutoSyncString();
			// otherwise the first valid number in the list
		}
		else
		{
			for (Phone phone : phoneList)
			{
				if (phone.isValidNumber())
				{
					m_clientMobilePhoneNumber = phone.toAutoSyncString();
					break;
				}
			}
		}
	}

	/**
	 * Locking and unlocking need both Connected and PermissionState.Ready, so they wait for the
	 * handler's permission callback as well as the connection.
	 */
	public void requestConferenceLock()
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.setConferenceDoorLocked(true);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.Ready;
			}
		}

		);
	}

	public void requestConferenceUnlock()
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.setConferenceDoorLocked(false);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.Ready;
			}
		}

		);
	}

	/**
	 * Muting requires Ready, so it waits until "session.audio.service" reports 1; while audio is
	 * detached it stays queued.
	 */
	public void requestConferenceMute(final String roomId, final boolean requestMute)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.setRoomMuteState(roomId, requestMute);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		}

		);
	}

	/**
	 * Recording start and stop also wait for the audio service (Ready).
	 */
	public void requestConferenceRecording()
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestStartArchive();
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		}

		);
	}

	public void requestConferenceStopRecording()
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestStopArchive();
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		}

		);
	}

	/**
	 * Uses 3 as the action flags, the same default requestDisconnectSelf uses.
	 */
	public void requestDisconnectClient(final String clientSessionId)
	{
		requestDisconnectClient(clientSessionId, 3);
	}

	public void requestDisconnectClient(final String clientSessionId, final int actionFlags)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.disconnectClientSession(clientSessionId, actionFlags);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		}

		);
	}

	/**
	 * Participant mute and MOH mute both require Ready, so they stay queued until audio is
	 * attached.
	 */
	public void requestChangeParticipantMute(final String clientSessionId, final boolean requestMute)
	{
		this.addOperation(new Operation()
		{

			@Override
			public void exec()
			{
				m_conferenceHandler.setClientSessionMuteState(clientSessionId, requestMute);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		}

		);
	}

	public void requestChangeParticipantMohMute(final String clientSessionId, final boolean requestMute)
	{
		this.addOperation(new Operation()
		{

			@Override
			public void exec()
			{
				m_conferenceHandler.setClientSessionMohMuteState(clientSessionId, requestMute);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		}

		);
	}

	/**
	 * Called from onSessionConnect with the user name; it needs PermissionState.Ready as well as
	 * Connected.
	 */
	public void requestParticipantRename(final Session session, final String clientSessionId, final String newParticipantName)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestParticipantRename(session, clientSessionId, newParticipantName);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.Ready;
			}
		}

		);
	}

	/**
	 * Raising and lowering a hand share one handler call, differing only in the boolean passed.
	 */
	public void requestRaiseHandForParticipant(final Session session, final String clientSessionId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestRequestRaiseHandChangeForParticipant(session, clientSessionId, true);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		}

		);
	}

	public void requestLowerHandForParticipant(final Session session, final String partID)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestRequestRaiseHandChangeForParticipant(session, partID, false);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		}

		);
	}

	/**
	 * Requiring None (ordinal 0) removes the connection gate, so only PermissionState.Ready
	 * matters. Permission returns to NotReady on shutdown and cannot rise while m_atlas is null,
	 * so in practice this still waits for a live connection.
	 */
	public void requestReplayParticipantName(final String clientSessionId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestReplayParticipantName(clientSessionId);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.None;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.Ready;
			}
		});
	}

	// for leaving any meeting
	public void requestDisconnectSelf()
	{
		requestDisconnectSelf(3);
	}

	// for leaving any meeting
	public void requestDisconnectSelf(final int actionFlags)
	{
		// The null checks run in exec because the connection may have been replaced or torn down
		// between queueing and running.
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				if (m_atlas != null && m_atlas.getClientSession() != null)
				{
					m_conferenceHandler.disconnectClientSession(m_atlas.getClientSession().getId(), actionFlags);
				}
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * Closes the whole session, not just this client; the m_atlas checks run at exec time for the
	 * same reason as in requestDisconnectSelf.
	 */
	public void requestCloseSession()
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				if (m_atlas != null && m_atlas.getSession() != null)
				{
					m_atlas.getSession().closeSession();
				}
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * Renaming the meeting needs PermissionState.Ready in addition to Connected.
	 */
	public void requestRenameMeeting(final String title)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestRenameMeeting(title);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.Ready;
			}
		});
	}

	public void requestDemoteClientFromCoModeratorWithSessionID(final String clientSessionId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestClientFromCoModerator(clientSessionId);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void requestPromoteClientToCoModeratorWithSessionID(final String clientSessionId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestClientToCoModerator(clientSessionId);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * Only clientSessionId reaches the handler call.
	 */
	public void requestPromoteClientToPresenterWithSessionID(final String clientSessionId, final String participantId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestClientToPresenter(clientSessionId);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void requestDemoteClientFromPresenterWithSessionID(final String clientSessionId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestClientFromPresenter(clientSessionId);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void requestAllowSharing(final String partID)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestAllowSharing(partID);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void requestDeclineSharing(final String partID)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestDeclineSharing(partID);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void requestLocalToPresenter(final String partID)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestLocalToPresenter(partID);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * All eight arguments are captured by the operation and passed to the handler unchanged when
	 * it runs.
	 */
	public void requestStartAppShare(final String shareID, final int type, final int recorderStatus, final String roomID,
	        final String csid, final String authToken, final String displayName, final String dns)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestStartAppShare(shareID, type, recorderStatus, roomID, csid,
				        authToken, displayName, dns);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void respondToClientVideoRequest(final String theClientID, final String theModeratorID, final int theAnswer)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.respondToClientVideoRequest(theClientID, theModeratorID, theAnswer);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void respondToClientAppShareRequest(final String theClientID, final String theRoomID, final String theModeratorID,
	        final int theAnswer)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.respondToClientAppShareRequest(theClientID, theRoomID, theModeratorID, theAnswer);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void requestAddUserToRoom(final String theRoomID, final ClientSession cs)
	{
		// addOperation only hands the work to the executor, so this catch sees only failures of
		// that submission; exceptions thrown later by exec are logged in runOperations.
		try
		{
			this.addOperation(new Operation()
			{
				@Override
				public void exec()
				{
					m_conferenceHandler.requestAddUserToGroup(cs, theRoomID);
				}

				@Override
				public AtlasState getRequiredAtlasState()
				{
					return AtlasState.Connected;
				}

				@Override
				public PermissionState getRequiredPermissionState()
				{
					return PermissionState.NotReady;
				}
			});// END CLASS
		}
		catch (Exception e)
		{
			Logger.defaultLogger.log(ERROR_TAGS, "ICMM-2202 Error on m_conferenceHandler.requestAddUserToGroup: {0}", e.getMessage());
		}
	}

	public void addPendingParticipant(final ConferenceParticipant cp)
	{
		try
		{
			this.addOperation(new Operation()
			{
				@Override
				public void exec()
				{
					m_conferenceHandler.addPendingParticipant(cp);
				}

				@Override
				public AtlasState getRequiredAtlasState()
				{
					return AtlasState.Connected;
				}

				@Override
				public PermissionState getRequiredPermissionState()
				{
					return PermissionState.NotReady;
				}
			});// END CLASS
		}
		catch (Exception e)
		{
			Logger.defaultLogger.log(ERROR_TAGS, "Error on m_conferenceHandler.addPendingParticipant: {0}", e.getMessage());
		}
	}

	public void clearPendingParticipant()
	{
		try
		{
			this.addOperation(new Operation()
			{
				@Override
				public void exec()
				{
					m_conferenceHandler.clearPendingParticipant();
				}

				@Override
				public AtlasState getRequiredAtlasState()
				{
					return AtlasState.Connected;
				}

				@Override
				public PermissionState getRequiredPermissionState()
				{
					return PermissionState.NotReady;
				}
			});// END CLASS
		}
		catch (Exception e)
		{
			Logger.defaultLogger.log(ERROR_TAGS, "Error on m_conferenceHandler.clearPendingParticipant: {0}", e.getMessage());
		}
	}

	/**
	 * The handler takes the rooms first and the participant id last, in a different order from
	 * this method's parameters.
	 */
	public void requestParticipantMove(final String pid, final String fromRoom, final String toRoom)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.moveParticipantToRoom(fromRoom, toRoom, pid);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	public void requestParticipantMoveAll(final String fromRoom, final String toRoom)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.moveAllParticipantFromRoom(fromRoom, toRoom);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	/**
	 * The creation listener is passed straight to the handler, which reports the outcome to it.
	 */
	public void requestCreateChatRoom(final String roomName, final List<String> participants, final ChatRoomCreationHandler listener)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.createChatRoom(roomName, participants, listener);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	public void requestSendChatMessage(final String roomId, final String message)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.sendChatMessage(roomId, message);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	public void requestSendMOHChatMessage(final String roomID, final String message)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.sendMOHChatMessage(roomID, message);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	/**
	 * Syncing, unsyncing and support calls require Ready, so they wait for the audio service to
	 * attach.
	 */
	public void requestSyncParticipants(final String webPartId, final String audioPartId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestSyncParticipants(webPartId, audioPartId);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	public void requestCallSupport(final String type)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestCallSupport(type);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	public void requestUnsyncParticipant(final String partId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestUnsyncParticipants(partId);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	public void requestDisconnectRoomParticipants(final String roomId)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.disconnectRoomParticipants(roomId);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	/**
	 * A new DialOutHandler is created for each request and receives the stored sync code and the
	 * current user name before dialing.
	 */
	public void requestDialout(final String phoneNumber, final String securityCode, final String PAC1, final String PAC2,
	        final MessageControl.IDialOutNotifications listener)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_dialOutHandler = new DialOutHandler(m_atlas);

				m_dialOutHandler.setClientSyncCode(m_clientSyncCode);
				m_dialOutHandler.setClientName(UserManager.getInstance().getUserName().toString());
				m_dialOutHandler.requestDialoutSelf(phoneNumber, securityCode, PAC1, PAC2, listener);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	} // END requestDialout

	/**
	 * Also builds a new DialOutHandler, replacing m_dialOutHandler, but sets no sync code or name
	 * before the request.
	 */
	public void requestDialoutParticipants(final String[][] participants)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				Logger.defaultLogger.log(INFO_TAGS, "started DIAL OUT OPERATION");

				m_dialOutHandler = new DialOutHandler(m_atlas);

				m_dialOutHandler.requestDialoutParticipants(participants);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * A non-empty password selects moderator dial-in, which also passes both pac codes; null or ""
	 * selects participant dial-in with the security code only.
	 */
	public void requestDialin(final String destNum, final String confCode, final String pword, final MessageControl.IDialInNotifications l,
	        final String securityCode, final String pac, final String pac2)
	{
		this.addOperation(new Operation()
		{
			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public void exec()
			{
				Logger.defaultLogger.log(INFO_TAGS, "started DIAL IN OPERATION");

				m_dialInHandler = new DialInHandler(m_atlas);

				if (pword != null && pword.length() > 0)
				{
					m_dialInHandler.requestModeratorDialIn(l, destNum, confCode, pword, securityCode, pac, pac2);
				}
				else
				{
					m_dialInHandler.requestParticipantDialIn(l, destNum, confCode, securityCode);
				}

			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * Not queued: runs at once on the caller's thread with no state gate, using whatever m_atlas
	 * holds, and marks the handler as offline before choosing moderator or participant dial-in by
	 * the same password rule.
	 */
	public void requestOfflineDialin(final String destNum, final String confCode, final String pword,
	        final MessageControl.IDialInNotifications listener, final String securityCode, final String pac, final String pac2)
	{
		m_dialInHandler = new DialInHandler(m_atlas);
		m_dialInHandler.setOfflineMode();
		if (pword != null && pword.length() > 0)
		{
			m_dialInHandler.requestModeratorDialIn(listener, destNum, confCode, pword, securityCode, pac, pac2);
		}
		else
		{
			m_dialInHandler.requestParticipantDialIn(listener, destNum, confCode, securityCode);
		}
	}

	public void requestSetCurrentCodec(final String clientId, final String curCodecType)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestSetCurrentCodec(clientId, curCodecType);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});// END CLASS
	}

	/**
	 * wasConnected goes to immediateShutdown, where true also unregisters the network receiver.
	 * The queues are then cleared here in any case, so no earlier request survives a fresh
	 * connect. The outcome of connect arrives later through onSessionConnect or onError.
	 */
	public void connectToAtlas(boolean wasConnected)
	{
		if (m_atlas != null)
		{
			immediateShutdown(wasConnected);
		}

		Logger.defaultLogger.log(INFO_TAGS, "connecting to atlas");

		if (!m_operationQueue.isEmpty())
		{
			Logger.defaultLogger.log(INFO_TAGS, "connecting to atlas --> operations queue not empty");
			m_operationQueue.clear();
		}

		if (!m_delayedOperationQueue.isEmpty())
		{
			Logger.defaultLogger.log(INFO_TAGS, "connecting to atlas --> delayed operations queue not empty");
			m_delayedOperationQueue.clear();
		}

		ConnectionParams params = new ConnectionParams(m_clientType, m_server, m_serverPluginName, null);

		Logger.defaultLogger.log(DEBUG_TAGS, "atlas connect params: clientType name --> {0} version --> {1}",
		        m_clientType.getClientName(), m_clientType.getClientVersion());
		Logger.defaultLogger.log(DEBUG_TAGS, "atlas connect params: server --> {0}", m_server);
		Logger.defaultLogger.log(DEBUG_TAGS, "atlas connect params: plugin name --> {0}", m_serverPluginName);

		params.setSSL(MessageControl.ENABLE_ATLAS_SSL);
		// The SSL flag picks the standard ports, 443 for HTTPS and 80 for HTTP.
		params.setPort(MessageControl.ENABLE_ATLAS_SSL ? 443 : 80);
		params.setConnectionMode(ConnectionParams.ConnectionMode.HTTP);

		m_atlas = new Atlas(params);

		Logger.defaultLogger.log(DEBUG_TAGS, "atlas connect params: sessionName {0}", m_sessionName);
		Logger.defaultLogger.log(DEBUG_TAGS, "atlas connect params: token present {0}", m_token != null);

		// The session name and token come from initCommunication; the null third argument means no
		// earlier client session is reused.
		CCLResult result = m_atlas.connect(m_sessionName, m_token, null);
		Tid tid = result.getTid();
		if (tid != null)
		{
			Logger.defaultLogger.log(DEBUG_TAGS, "atlas connect returned TID: {0}", tid);
		}

		m_atlas.addListener(this);
		// Written directly so the state reads Connecting at once without starting a pass.
		m_atlasState = AtlasState.Connecting; // we want this set up
		// immediately

		LogTargetAtlas.configureAllAtlasTargets(Logger.defaultLogger, m_atlas);
	}

	/**
	 * Reconnects with a stored client session id. The queue is cleared only when the user is
	 * neither waiting for a VoIP reconnect nor in a waiting room; otherwise queued operations
	 * survive. immediateShutdown(false) keeps the queues and the network receiver. It deletes the
	 * stored id, but the id passed in is still used, and onSessionConnect stores whichever id
	 * comes back.
	 */
	public void reconnectToAtlas(String clientSessionID)
	{
		boolean waitingForReconnect = false;

		try
		{
			waitingForReconnect = VoipManager.getInstance().getIsWaitingForReconnect();
		}
		catch (Exception e1)
		{
			// treated as not waiting
		}
		// if the user is not waiting for the reconnect to occur
		if (!waitingForReconnect && !getWaitingRoomState())
		{
			if (m_atlas != null)
			{
				m_operationQueue.clear();

				Logger.defaultLogger.log(INFO_TAGS, "reconnectToAtlas found non-null atlas. sending shutdown");
			}
		}

		// The old connection is shut down before the Atlas below is created.
		if (m_atlas != null)
		{
			immediateShutdown(false);
		}

		Logger.defaultLogger.log(INFO_TAGS, "reconnecting to atlas");

		ConnectionParams params = new ConnectionParams(m_clientType, m_server, m_serverPluginName, null);
		params.setSSL(MessageControl.ENABLE_ATLAS_SSL);
		params.setPort(MessageControl.ENABLE_ATLAS_SSL ? 443 : 80);
		// Heartbeat frequency is in milliseconds.
		params.setHeartBeatFreq(240 * 1000); // 240 seconds == 4 minutes
		m_atlas = new Atlas(params);

		// Unlike connectToAtlas, the stored client session id is passed so the server can resume
		// that client session.
		CCLResult result = m_atlas.connect(m_sessionName, m_token, clientSessionID);
		if (result != null)
		{
			if (result.getTid() != null)
			{
				Logger.defaultLogger.log(INFO_TAGS, "atlas connect returned TID: {0}", result.getTid());
			}
		}

		m_atlas.addListener(this);
		m_atlasState = AtlasState.Connecting; // we want this set up
		// immediately

		LogTargetAtlas.configureAllAtlasTargets(Logger.defaultLogger, m_atlas);
	}

	/**
	 * Takes two queue hops: this operation's exec calls commandSetLocalAvatarURL, which queues the
	 * real one. Because enqueues go through the pool thread, the inner operation is added only
	 * after the current pass releases the lock.
	 */
	public void requestSetLocalAvatarURLString(final String avatarURLString, final String clientSessionID)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				commandSetLocalAvatarURL(avatarURLString, clientSessionID);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * Public and usable directly; it queues the handler call gated on Connected like the other
	 * avatar request.
	 */
	public void commandSetLocalAvatarURL(final String avatarURLString, final String clientSessionID)
	{
		Logger.defaultLogger.log(INFO_TAGS, "Avatar CommunicationManager.commandSetLocalAvatar");

		Logger.defaultLogger.log(INFO_TAGS, "Avatar : Proceding to add the operation");
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.setAvatarURLString(avatarURLString, clientSessionID);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Connected;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * Nothing is queued when there is no connection at call time. Requiring only NotReadyToConnect
	 * lets it run at NotConnected or above, after the operations queued before it in the same
	 * pass, and it then tells the listener the conference ended.
	 */
	public void shutdownOperation()
	{
		if (m_atlas != null)
		{
			this.addOperation(new Operation()
			{
				@Override
				public AtlasState getRequiredAtlasState()
				{
					return AtlasState.NotReadyToConnect;
				}

				@Override
				public void exec()
				{
					Logger.defaultLogger.log(INFO_TAGS, "atlas connection shutting down OPERATION");
					immediateShutdown(true);
					if (m_conferenceListener != null)
						m_conferenceListener.onConferenceEnd();
				}

				@Override
				public PermissionState getRequiredPermissionState()
				{
					return PermissionState.NotReady;
				}
			});
		}
	}

	/**
	 * Runs on the caller's thread without the queue and reports onConferencePrematureEnd rather
	 * than onConferenceEnd.
	 */
	public void shutdown()
	{
		if (m_atlas != null)
		{
			immediateShutdown(true);
			if (m_conferenceListener != null)
				m_conferenceListener.onConferencePrematureEnd();
		}
	}

	/**
	 * States are reset without a queue pass. wasConnected true also drops every queued operation and
	 * stops the network receiver.
	 */
	void immediateShutdown(boolean wasConnected)
	{

		if (m_atlas != null)
		{
			Logger.defaultLogger.log(INFO_TAGS, "immediate shutdown wasConnected={0}", wasConnected ? "true" : "false");
			try
			{
				// A failing library shutdown is logged and the rest of the teardown still runs.
				m_atlas.shutdown();
			}
			catch (Exception e)
			{
				Logger.defaultLogger.logThrown(e, "{0} m_atlas.shutdown failed Exception = {1}", INFO_TAGS[1], e.getMessage());
			}
			// Written directly; setAtlasState is not used, so no pass starts during teardown.
			m_atlasState = AtlasState.NotConnected;
			m_permissionState = PermissionState.NotReady;
			if (wasConnected)
			{
				m_operationQueue.clear();
				m_delayedOperationQueue.clear();

				unregisterInternetConnectionWatcher();
			}
			if (m_conferenceHandler != null)
			{
				// The handler is cleaned and then dropped below, so operations that run before the
				// next connect see a null handler.
				m_conferenceHandler.clean(null);
			}
			if (m_dialOutHandler != null)
			{
				m_dialOutHandler.clean();
				m_dialOutHandler = null;
			}
			if (m_dialInHandler != null)
			{
				m_dialInHandler.clean();
				m_dialInHandler = null;
			}
			if (this != null)
			{
				m_atlas.removeListener(this);
				if (m_atlas.getSession() != null)
				{
					m_atlas.getSession().getProperyBag().removeListener(this);
				}
			}
			// With m_atlas null, setAtlasState and setPermissionState now refuse any higher state
			// until the next connect.
			m_atlas = null;
			m_conferenceHandler = null;
			m_stateChangingOps.clear();
			if (m_stagnationFuture != null)
			{
				// cancel(false) stops a pending stall check but does not interrupt one already
				// running.
				m_stagnationFuture.cancel(false);
			}

			// Deleting the stored id makes the next initCommunication connect as a new client
			// session.
			releaseStoredClientSessionId();

			LogTargetAtlas.configureAllAtlasTargets(Logger.defaultLogger, m_atlas);
		}
	}

	private void unregisterInternetConnectionWatcher()
	{
		try
		{
			// Android's unregisterReceiver throws IllegalArgumentException for a receiver that is
			// not registered, for example when immediateShutdown(true) runs before any successful
			// connect; that is logged and ignored.
			AppClass.getInstance().unregisterReceiver(m_internetConnectionWatcher);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.defaultLogger.logThrown(e, "unregisterInternetConnectionWatcher threw exception");
		}
	}

	/**
	 * Each register method replaces the single listener of its kind; passing null removes it from
	 * this class's own callbacks.
	 */
	public void registerConferenceListener(final MessageControl.IConferenceNotifications l)
	{
		m_conferenceListener = l;
	}

	public void registerParticipantListener(final MessageControl.IConferenceParticipantNotifications l)
	{
		m_partListener = l;
	}

	public void registerRoomListener(final MessageControl.IConferenceRoomNotifications l)
	{
		m_roomListener = l;
	}

	public void registerControlListener(final MessageControl.IConferenceControlNotifications l)
	{
		m_controlListener = l;
	}

	public void registerChatListener(final MessageControl.IChatNotifications l)
	{
		m_chatListener = l;
	}

	@Override
	public void onPropertyDefined(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
		// A defined property is treated like an update: "session.audio.service" value 1 gives
		// Ready and marks the meeting ready, 0 gives Connected, and any other value changes
		// nothing.
		String propertyName = property.getName();
		if (propertyName.contains("session.audio") && Logger.defaultLogger.isLoggable(DEBUG_TAGS))
		{
			Logger.defaultLogger.log(DEBUG_TAGS, "defined: {0} : {1}", propertyName, property.getValue());
		}

		// The audio leader property is only logged, never acted on.
		if (propertyName.equals("session.audio.leader"))
		{
			if (property.getValue() == "")
			{
				Logger.defaultLogger.log(INFO_TAGS, "session.audio.leader was defined as null!");
			}
			else
			{
				Logger.defaultLogger.log(INFO_TAGS, "session.audio.leader is {0}", property.getValue());
			}
		}

		if (propertyName.equals("session.audio.service"))
		{
			// The cast assumes the library delivers this property as an Integer.
			Integer propValue = (Integer) property.getValue();
			if (propValue == 1)
			{
				setAtlasState(AtlasState.Ready);
				MeetingControl.getInstance().setIsConfReady(true);
			}
			else
				if (propValue == 0)
				{
					setAtlasState(AtlasState.Connected);
				}
		}

	}

	@Override
	public void onPropertyUpdated(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
		// Mirrors onPropertyDefined, so a value change on the audio service moves the state
		// between Connected and Ready in either direction and starts a pass on each real change.
		String propertyName = property.getName();
		if (propertyName.contains("session.audio") && Logger.defaultLogger.isLoggable(DEBUG_TAGS))
		{
			Logger.defaultLogger.log(DEBUG_TAGS, "updated: {0} : {1}", propertyName, property.getValue());
		}
		if (propertyName.equals("session.audio.leader"))
		{
			if (property.getValue() == "")
			{
				Logger.defaultLogger.log(INFO_TAGS, "session.audio.leader was removed!");
			}
			else
			{
				Logger.defaultLogger.log(INFO_TAGS, "session.audio.leader is {0}", property.getValue());
			}

		}

		if (propertyName.equals("session.audio.service"))
		{
			// 1: audio service attached, 0: detached
			Integer propValue = (Integer) property.getValue();
			if (propValue == 1)
			{
				setAtlasState(AtlasState.Ready);
				MeetingControl.getInstance().setIsConfReady(true);
			}
			else
				if (propValue == 0)
				{
					setAtlasState(AtlasState.Connected);
				}
		}
	}

	/**
	 * A removed property changes no state, so removing "session.audio.service" leaves the state
	 * where it was.
	 */
	@Override
	public void onPropertyRemoved(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
	}

	@Override
	public void onPropertyPermissionUpdated(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
	}

	/**
	 * Reports a loss on every broadcast that has no connected active network, but reports a
	 * restored connection only once after a loss, using m_isFromLostConnection.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver
	{
		private volatile boolean m_isFromLostConnection = false;

		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected())
			{
				System.out.println("internet connection!");
				if (m_isFromLostConnection)
				{
					if (m_conferenceListener != null)
						m_conferenceListener.onOnlineConnectionEstablished();
					m_isFromLostConnection = false;
				}
			}
			else
			{
				System.out.println("no internet connection");
				m_isFromLostConnection = true;

				if (m_conferenceListener != null)
					m_conferenceListener.onOnlineConnectionLost();
			}
		}
	}

	/**
	 * Online needs an active network that is both available and connected; any exception, such as
	 * a missing permission, leaves the answer false.
	 */
	public Boolean isOnline(Context ctx)
	{
		boolean isOnline = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected())
			{
				isOnline = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.defaultLogger.logThrown(e, "connectivity");
		}

		Logger.defaultLogger.log(DEBUG_TAGS, "isOnline? : {0}", isOnline ? "YES" : "NO");

		return isOnline;
	}

	/**
	 * A non-empty network operator name gives true, an empty one gives false, and any exception
	 * gives false.
	 */
	public Boolean isCellularAvailable(Context ctx)
	{

		try
		{
			TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
			Logger.defaultLogger.log(DEBUG_TAGS, "networkOperator null? : {0}", (telephonyManager.getNetworkOperator() == null));
			Logger.defaultLogger.log(DEBUG_TAGS, "networkOperator blank? : {0}",
			        (telephonyManager.getNetworkOperator().equals("") ? "Yes" : "No"));
			Logger.defaultLogger.log(DEBUG_TAGS, "isCellularAvailable? : {0}", (telephonyManager.getNetworkOperator() == null
			        || !(telephonyManager.getNetworkOperator().equals(""))));

			return (telephonyManager.getNetworkOperator() == null || !(telephonyManager.getNetworkOperator().equals("")));

		}
		catch (Exception e)
		{
			return false;
		}

	}

	/**
	 * Null-safe: returns null when there is no connection or no client session yet.
	 */
	public String getLocalClientSessionId()
	{
		if ((m_atlas == null) || (null == m_atlas.getClientSession()))
		{
			return null;
		}
		else
		{
			return m_atlas.getClientSession().getId();
		}
	}

	/**
	 * Removes the entry only when both keys are non-null and equal; otherwise the map is
	 * untouched.
	 */
	void checkAndRemoveTimeout(Tid tid, String changedKey, String watchedKey)
	{
		if ((watchedKey != null) && (changedKey != null))
		{
			if (changedKey.equals(watchedKey))
			{
				m_stateChangingOps.remove(changedKey);
			}
		}
	}

	/**
	 * A null id returns false without opening the database. The table holds a single row: when any
	 * row exists, the row with id 1 is updated, otherwise a row is inserted and an insert id above
	 * 0 counts as success. A SQLException is logged and yields false.
	 */
	public boolean storeClientSessionId(String clientSessionId)
	{
		if (null == clientSessionId)
		{
			return false;
		}

		boolean methodStatus = false;
		try
		{
			m_dbHelper.open();

			Cursor c = m_dbHelper.fetchAllObjects(null, null);

			if (null != c)
			{
				if (c.getCount() > 0)
				{
					// only one record is ever stored in here
					// update it if it exists
					methodStatus = m_dbHelper.updateObject(1, clientSessionId);
				}
				else // no records in table
				{
					// insert if it does not exist
					if (m_dbHelper.insertObject(clientSessionId) > 0)
					{
						methodStatus = true;
					}
				}
			}

			c.close();
		}
		catch (SQLException e)
		{
			Logger.defaultLogger.logThrown(e, "error storing client session ID");
		}
		finally
		{
			// clean up
			m_dbHelper.close();
		}

		return methodStatus;
	}

	/**
	 * Returns the first row whose "client_session_id" column can be read; an empty table, a failed
	 * query or errors all yield null. The database is closed in finally whatever happens.
	 */
	public String getStoredClientSessionId()
	{
		String clientSessionId = null;
		try
		{
			m_dbHelper.open();
			Cursor c = null;
			try
			{
				c = m_dbHelper.fetchAllObjects(null, null);
			}
			catch (Exception e)
			{
				Logger.defaultLogger.logThrown(e, "error retrieving stored client session ID - 3");
			}

			if (null != c)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					boolean allFieldsSet = false;
					try
					{
						int clientSessionIdIndex = -1;
						clientSessionIdIndex = c.getColumnIndexOrThrow("client_session_id");

						clientSessionId = c.getString(clientSessionIdIndex);

						// the value was read successfully
						allFieldsSet = true;
					}
					catch (Exception e)
					{
						Logger.defaultLogger.logThrown(e, "error retrieving stored client session ID - 1");
					}

					if (allFieldsSet)
					{
						break;
					}

					c.moveToNext();
				}

				c.close();
			}
		}
		catch (Exception e)
		{
			Logger.defaultLogger.logThrown(e, "error retrieving stored client session ID - 2");
		}
		finally
		{
			m_dbHelper.close();
		}

		Logger.defaultLogger.log(DEBUG_TAGS, "storedClientSessionId= {0}", clientSessionId);

		return clientSessionId;
	}

	/**
	 * Deletes every row, so a later getStoredClientSessionId returns null; a SQLException is
	 * logged and returns false.
	 */
	public boolean releaseStoredClientSessionId()
	{
		boolean methodStatus = false;
		try
		{
			m_dbHelper.open();
			methodStatus = m_dbHelper.deleteAllObjects();
		}
		catch (SQLException e)
		{
			Logger.defaultLogger.logThrown(e, "exception in releaseStoredClientSessionID()");
		}
		finally
		{
			Logger.defaultLogger.log(DEBUG_TAGS, "Closing DB for client ID...");
			m_dbHelper.close();
			Logger.defaultLogger.log(DEBUG_TAGS, "Closed DB for client ID!");
		}

		return methodStatus;
	}

	/**
	 * Joining and leaving rooms require Ready, so both wait for the audio service to attach.
	 */
	public void requestUserJoinRoom(final String theRoomID)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestUserJoinRoom(theRoomID);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	public void requestUserLeaveRoom(final String theRoomID)
	{
		this.addOperation(new Operation()
		{
			@Override
			public void exec()
			{
				m_conferenceHandler.requestUserLeaveRoom(theRoomID);
			}

			@Override
			public AtlasState getRequiredAtlasState()
			{
				return AtlasState.Ready;
			}

			@Override
			public PermissionState getRequiredPermissionState()
			{
				return PermissionState.NotReady;
			}
		});
	}

	/**
	 * Null-safe like getLocalClientSessionId.
	 */
	public String getSessionId()
	{
		if (m_atlas != null && m_atlas.getSession() != null)
		{
			return m_atlas.getSession().getId();
		}
		else
		{
			return null;
		}
	}

	public String getParticipantId()
	{
		return m_participantId;
	}

	// only logs the avatar URL; always returns an empty string
	public String requestAvatarInfo(String clientSessionId)
	{
		// Reads the "sAvatarURL" entry only when the handler returns a map.
		PropertyMap map = m_conferenceHandler.requestAvatarInfo(clientSessionId);
		PropertyMap.PropertyMapItem prop = map != null ? map.getProperty("sAvatarURL") : null;
		Logger.defaultLogger.log(DEBUG_TAGS, "Avatar URL = {0}", prop);
		return "";
	}

}
