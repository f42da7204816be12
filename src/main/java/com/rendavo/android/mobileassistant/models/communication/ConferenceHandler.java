/*
 * Requests leave by one of two routes. Some go as commands in application messages from the local
 * client session (sendCommand). Others are writes to a session, room or client property bag
 * (updateOrDefineProperty). A request with a failure callback is recorded in
 * CommunicationManager's m_stateChangingOps under its answering key and its transaction id. The
 * events on the session bag, or the room and participant handlers, clear that entry, and the
 * single-thread executor reports a failure if the entry is still there. clean must come last: it
 * shuts the executor down and sets m_atlas to null, and later requests depend on both.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;

import daldario.log.Logger;
import daldario.atlas3ccl.Atlas;
import daldario.atlas3ccl.AtlasIterator;
import daldario.atlas3ccl.ClientSession;
import daldario.atlas3ccl.Permission;
import daldario.atlas3ccl.PermissionsBuilder;
import daldario.atlas3ccl.Property;
import daldario.atlas3ccl.PropertyBag;
import daldario.atlas3ccl.PropertyBagListener;
import daldario.atlas3ccl.PropertyMap;
import daldario.atlas3ccl.Session;
import daldario.atlas3ccl.SessionListener;
import daldario.atlas3ccl.UserGroup;
import daldario.atlas3ccl.UserGroupListener;
import daldario.atlas3ccl.protocol.CCLResult;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Carries the meeting-control requests of CommunicationManager to the Atlas session and turns the
 * session's events into calls on the MessageControl listeners. It keeps one GroupHandler per user
 * group (room) and one ParticipantHandler per client session, listens on the session property bag
 * itself, and reports a request as failed when its answer has not arrived within SECS_TO_WAIT.
 */
public class ConferenceHandler implements SessionListener, UserGroupListener, PropertyBagListener
{
	private static final String className = "ConferenceHandler";

	private static final String[] DEBUG_TAGS = { className, "mm.start.debug", "mm.debug" };

	private static final String[] INFO_TAGS = { className, "mm.start.info", "mm.info" };

	/**
	 * The wait applies to every watched request and to the hold-music mute check.
	 */
	private static final int SECS_TO_WAIT = 30;
	/**
	 * With a single thread, timeout callbacks run one after another, never at the same time.
	 */
	private static final int THREADS_IN_POOL = 1;

	/**
	 * Volatile so that the null written by clean is seen by threads that deliver events or run
	 * timeouts.
	 */
	private volatile Atlas m_atlas;
	private final Session m_session;
	/**
	 * The table of pending requests lives in this shared singleton, keyed by property or message
	 * name. A newer request on the same key overwrites the older transaction id.
	 */
	private final CommunicationManager m_commManager = CommunicationManager.getInstance();

	private volatile MessageControl.ICommunicationNotifications m_commListener = null;
	private volatile MessageControl.IConferenceNotifications m_conferenceListener = null;
	/**
	 * Listeners are read when an event arrives. GroupHandler and ParticipantHandler receive the
	 * listener that is current when they are created, so registering a listener later does not
	 * reach handlers that already exist.
	 */
	private volatile MessageControl.IConferenceRoomNotifications m_roomListener = null;
	private volatile MessageControl.IConferenceParticipantNotifications m_partListener = null;
	private volatile MessageControl.IConferenceControlNotifications m_controlListener = null;

	/**
	 * Keyed by user group id and filled only from successful onUserGroupCreated events.
	 */
	private final ConcurrentHashMap<String, GroupHandler> m_groupHandlers = new ConcurrentHashMap<String, GroupHandler>();
	/**
	 * Keyed by client session id; onClientSessionJoin adds an entry and onClientSessionLeave
	 * removes it.
	 */
	private final ConcurrentHashMap<String, ParticipantHandler> m_participantHandlers = new ConcurrentHashMap<String, ParticipantHandler>();

	// video requests that arrived while another one was being answered
	private final ArrayList<ConferenceParticipant> m_pendingParticipants = new ArrayList<ConferenceParticipant>();

	/**
	 * shutdownNow in clean discards the timeouts still queued, so no failure callback runs after
	 * clean.
	 */
	volatile ScheduledThreadPoolExecutor m_scheduledExecutor = new ScheduledThreadPoolExecutor(THREADS_IN_POOL);

	/**
	 * Bound to the application object, so it outlives any one screen.
	 */
	private final LocalBroadcastManager m_localBroadcastManager = LocalBroadcastManager.getInstance(AppClass.getInstance());

	/**
	 * Conference computes the raised-hand queue from the participants' client.raise_hand property
	 * and announces it locally; the queue is handed on to the conference listener from here.
	 */
	private final BroadcastReceiver m_raisedHandQueueReceiver = new BroadcastReceiver()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Unchecked cast of the serialized extra. A missing extra reaches the listener as
			// null.
			ArrayList<ConferenceParticipant> participants = (ArrayList<ConferenceParticipant>) intent
			        .getSerializableExtra(MessageControl.RAISED_HAND_PARTICIPANT_UPDATE_QUEUE);
			String participantId = intent.getStringExtra(MessageControl.PARTICIPANT_ID_EXTRA);
			// A queue update that arrives before registration, or after clean, is dropped.
			if (m_conferenceListener != null)
			{
				m_conferenceListener.onConferenceRaisedHandQueueUpdated(participants, participantId);
			}
		}
	};

	/**
	 * Must be built while the Atlas has its session, i.e. from the session-connect callback.
	 */
	public ConferenceHandler(Atlas atlas)
	{
		m_atlas = atlas;
		// The session is captured once; every later request uses this session unless a method
		// takes one as a parameter.
		m_session = atlas.getSession();
		// Three registrations are made here, on the session, on its property bag and on the local
		// receiver; clean undoes each one.
		m_session.addListener(this);
		m_session.getProperyBag().addListener(this);
		m_localBroadcastManager.registerReceiver(m_raisedHandQueueReceiver,
		        new IntentFilter(MessageControl.NOTIFICATION_RAISED_HAND_QUEUE_CHANGE));
	}

	public void registerCommunicationListener(MessageControl.ICommunicationNotifications l)
	{
		m_commListener = l;
	}

	public void registerConferenceListener(MessageControl.IConferenceNotifications l)
	{
		m_conferenceListener = l;
	}

	public void registerRoomListener(MessageControl.IConferenceRoomNotifications l)
	{
		m_roomListener = l;
	}

	public void registerParticipantListener(MessageControl.IConferenceParticipantNotifications l)
	{
		m_partListener = l;
	}

	public void registerControlListener(MessageControl.IConferenceControlNotifications l)
	{
		m_controlListener = l;
	}

	/**
	 * Detaches from the given session, or from the one this handler was built with when null, and
	 * from every room and participant; pending timeouts are dropped.
	 */
	public void clean(Session session)
	{
		if (session == null)
		{
			session = m_session;
		}
		session.removeListener(this);
		session.getProperyBag().removeListener(this);
		for (Map.Entry<String, GroupHandler> entry : m_groupHandlers.entrySet())
		{
			// The group can be gone from the session already; its handler is still cleaned, with a
			// null group.
			UserGroup group = session.getUserGroup(entry.getKey());
			if (group != null)
			{
				group.removeListener(this);
			}
			entry.getValue().clean(group);
		}
		// Cleared only after every handler has been cleaned, so none is skipped.
		m_groupHandlers.clear();
		for (Map.Entry<String, ParticipantHandler> entry : m_participantHandlers.entrySet())
		{
			entry.getValue().clean(session.getClientSession(entry.getKey()));
		}
		m_participantHandlers.clear();
		m_scheduledExecutor.shutdownNow();
		m_localBroadcastManager.unregisterReceiver(m_raisedHandQueueReceiver);
		// Nulling the listeners ends reporting for any callback that is still running.
		m_commListener = null;
		m_conferenceListener = null;
		m_roomListener = null;
		m_partListener = null;
		m_controlListener = null;
		m_atlas = null;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// requests
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	public void setConferenceDoorLocked(boolean locked)
	{
		// session.door 1 is an open door; any other value keeps participants out
		final PropertyBag bag = m_session.getProperyBag();
		// locked=true writes 0 and false writes 1. The change is watched under the door property
		// name, which onConferencePropertyChanged clears.
		CCLResult result = updateOrDefineProperty(bag, MessageControl.PROP_SESSION_DOOR, Property.Type.INT, locked ? 0 : 1);
		watchStateChange(MessageControl.PROP_SESSION_DOOR, result, new Runnable()
		{
			@Override
			public void run()
			{
				if (m_conferenceListener != null)
				{
					// A timeout is reported the same way as a failed update event: with the
					// session bag and the door property name.
					m_conferenceListener.onConferenceUpdateFailure(bag, MessageControl.PROP_SESSION_DOOR);
				}
			}
		});
	}

	public void setRoomMuteState(String roomId, boolean mute)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("ugid", roomId);
		// mute=true is sent as 1 and false as 0.
		args.put("value", mute ? 1 : 0);
		// the server answers with the room's room.audio.state, which GroupHandler reports
		CCLResult result = sendCommand(MessageControl.SESSION_MUTE_COMMAND, args);
		watchStateChange(MessageControl.PROP_ROOM_AUDIO_STATE, result, new Runnable()
		{
			@Override
			public void run()
			{
				if (m_controlListener != null)
				{
					m_controlListener.onMuteCommandFailed();
				}
			}
		});
	}

	public void requestStartArchive()
	{
		requestArchive(MessageControl.SESSION_START_RECORD_COMMAND);
	}

	public void requestStopArchive()
	{
		requestArchive(MessageControl.SESSION_STOP_RECORD_COMMAND);
	}

	private void requestArchive(String command)
	{
		// the server reports the recording state through session.archive.event.audio
		CCLResult result = sendCommand(command, new HashMap<String, Object>());
		// Start and stop share one key, so a stop sent within the wait period replaces the start's
		// transaction id, and only the stop can time out.
		watchStateChange(MessageControl.SESSION_AUDIO_ARCHIVE_EVENT, result, new Runnable()
		{
			@Override
			public void run()
			{
				if (m_controlListener != null)
				{
					m_controlListener.onRecordCommandFailed();
				}
			}
		});
	}

	/**
	 * An empty id stands for this client's own session.
	 */
	public void disconnectClientSession(String clientSessionId, int actionFlags)
	{
		// A null id counts as empty here too.
		if (clientSessionId == null || clientSessionId.length() == 0)
		{
			clientSessionId = m_atlas.getClientSession().getId();
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("csid", clientSessionId);
		// actionFlags is passed through unchanged; disconnectRoomParticipants uses 3.
		args.put("conn_type", actionFlags);
		sendCommand(MessageControl.SESSION_DISCONNECT_COMMAND, args);
	}

	public void setClientSessionMuteState(final String clientSessionId, boolean mute)
	{
		PropertyBag bag = m_session.getClientSession(clientSessionId).getProperyBag();
		// The property name that is written is also the watched key.
		CCLResult result = updateOrDefineProperty(bag, MessageControl.CLIENT_MUTE_COMMAND, Property.Type.INT, mute ? 1 : 0);
		watchStateChange(MessageControl.CLIENT_MUTE_COMMAND, result, new Runnable()
		{
			@Override
			public void run()
			{
				if (m_controlListener != null)
				{
					m_controlListener.onMuteParticipantCommandFailed(clientSessionId);
				}
			}
		});
	}

	public void setClientSessionMohMuteState(final String clientSessionId, boolean mute)
	{
		final PropertyBag bag = m_session.getClientSession(clientSessionId).getProperyBag();
		final int value = mute ? 1 : 0;
		// The result of the write is not checked here; success is judged only from the result
		// property once the wait is over.
		updateOrDefineProperty(bag, MessageControl.PROP_CLIENT_WAITING_ROOM_MUTE_COMMAND, Property.Type.INT, value);
		// the outcome shows in client.audio.mute.moh, which is checked once the wait is over
		m_scheduledExecutor.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				Property p = bag.getProperty(MessageControl.PROP_CLIENT_WAITING_ROOM_MUTE_RESULT);
				// It fails when the result property is missing or holds something other than the
				// requested 1 or 0.
				if ((p == null || !Integer.valueOf(value).equals(p.getValue())) && m_controlListener != null)
				{
					m_controlListener.onMohMuteParticipantCommandFailed(clientSessionId);
				}
			}
		}, SECS_TO_WAIT, TimeUnit.SECONDS);
	}

	public void requestParticipantRename(Session session, String clientSessionId, String newName)
	{
		// Uses the session passed in, not the one captured at construction.
		PropertyBag bag = session.getClientSession(clientSessionId).getProperyBag();
		updateOrDefineProperty(bag, MessageControl.PROP_CLIENT_DISPLAY_NAME, Property.Type.STRING, newName);
	}

	/**
	 * A raised hand holds the server time of raising in seconds; "0" is a lowered hand.
	 */
	public void requestRequestRaiseHandChangeForParticipant(Session session, String clientSessionId, boolean raise)
	{
		// Integer division truncates to whole seconds: 1,000,000,500 ms plus an offset of 1,500 ms
		// gives 1,000,002,000 / 1000 = "1000002".
		String value = raise ? String.valueOf((System.currentTimeMillis() + m_atlas.getTimeOffsetWithServer()) / 1000) : "0";
		PropertyBag bag = session.getClientSession(clientSessionId).getProperyBag();
		updateOrDefineProperty(bag, MessageControl.PROP_CLIENT_RAISE_HAND, Property.Type.STRING, value);
	}

	public void requestReplayParticipantName(String clientSessionId)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("csid", clientSessionId);
		sendCommand(MessageControl.SESSION_AUDIO_REPLAY_COMMAND, args);
	}

	public void requestRenameMeeting(String title)
	{
		updateOrDefineProperty(m_session.getProperyBag(), MessageControl.PROP_SESSION_TOPIC, Property.Type.STRING, title);
	}

	public void requestClientToCoModerator(String clientSessionId)
	{
		// 1 promotes to co-moderator; requestClientFromCoModerator sends 0.
		requestCoModeratorChange(clientSessionId, 1);
	}

	public void requestClientFromCoModerator(String clientSessionId)
	{
		requestCoModeratorChange(clientSessionId, 0);
	}

	private void requestCoModeratorChange(String clientSessionId, int value)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("csid", clientSessionId);
		args.put("value", value);
		sendCommand(MessageControl.CLIENT_TO_MODERATOR_COMMAND, args);
	}

	/**
	 * Asks the participant to take the presenter role (request 2); its answer comes back as
	 * session.request_client_answer.result, which ParticipantHandler matches.
	 */
	public void requestClientToPresenter(final String clientSessionId)
	{
		// The destination is the participant, and the source and requestor are this client.
		CCLResult result = sendClientRequest(clientSessionId, m_atlas.getClientSession().getId(), 2);
		// If sending fails, watchStateChange runs this callback at once, so the "timeout" notice
		// also covers a send that never went out.
		watchStateChange(MessageControl.CLIENT_TO_PRESENTER_COMMAND, result, new Runnable()
		{
			@Override
			public void run()
			{
				if (m_controlListener != null)
				{
					m_controlListener.onClientTimeoutOnPromotePresenterCommand(clientSessionId);
				}
			}
		});
	}

	public void requestClientFromPresenter(String clientSessionId)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("csid", clientSessionId);
		// getRoomId returns the first room of that type, or null, and a null value is sent as it
		// is.
		args.put("from", getRoomId(MessageControl.PRESENTER_ROOM_TYPE));
		args.put("to", getRoomId(MessageControl.MAIN_ROOM_TYPE));
		sendCommand(MessageControl.CLIENT_FROM_PRESENTER_COMMAND, args);
	}

	public void requestAllowSharing(String partID)
	{
		// Answer 1 grants sharing in the first presenter room found; requestDeclineSharing sends
		// 0.
		respondToClientAppShareRequest(partID, getRoomId(MessageControl.PRESENTER_ROOM_TYPE), m_atlas.getClientSession().getId(), 1);
	}

	public void requestDeclineSharing(String partID)
	{
		respondToClientAppShareRequest(partID, getRoomId(MessageControl.PRESENTER_ROOM_TYPE), m_atlas.getClientSession().getId(), 0);
	}

	/**
	 * The local participant asks the moderators to let it share (request 4).
	 */
	public void requestLocalToPresenter(String partID)
	{
		// The source and destination are both the local participant. The result is not watched, so
		// no failure is ever reported.
		sendClientRequest(partID, partID, 4);
	}

	private CCLResult sendClientRequest(String destId, String srcId, int requestId)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("destid", destId);
		args.put("srcid", srcId);
		args.put("requestor", m_atlas.getClientSession().getId());
		args.put("reqid", requestId);
		// Every client request goes out under the same command name; reqid tells them apart (2
		// presenter, 3 video, 4 sharing in this class).
		return sendCommand(MessageControl.CLIENT_TO_PRESENTER_COMMAND, args);
	}

	/**
	 * Publishes this client's share in client.presenter.appshare.info; a share id of "0" ends it.
	 */
	public void requestStartAppShare(String shareID, int type, int recorderStatus, String roomID, String csid, String authToken,
	        String displayName, String dns)
	{
		List<PropertyMap.PropertyMapItem> items = new ArrayList<PropertyMap.PropertyMapItem>();
		items.add(new PropertyMap.PropertyMapItem(MessageControl.APPSHARE_PROP_SID, Property.Type.STRING, shareID));
		items.add(new PropertyMap.PropertyMapItem(MessageControl.APPSHARE_PROP_TYPE, Property.Type.INT, type));
		items.add(new PropertyMap.PropertyMapItem(MessageControl.APPSHARE_PROP_RECODER_STATUS, Property.Type.INT, recorderStatus));
		// "ugid", "auth_token" and "display_name" are written as literal keys, unlike the other
		// keys, which come from MessageControl.
		items.add(new PropertyMap.PropertyMapItem("ugid", Property.Type.STRING, roomID));
		items.add(new PropertyMap.PropertyMapItem(MessageControl.APPSHARE_PROP_CSID, Property.Type.STRING, csid));
		items.add(new PropertyMap.PropertyMapItem("auth_token", Property.Type.STRING, authToken));
		items.add(new PropertyMap.PropertyMapItem("display_name", Property.Type.STRING, displayName));
		items.add(new PropertyMap.PropertyMapItem(MessageControl.APPSHARE_PROP_DNS, Property.Type.STRING, dns));
		// The share info is written to the local client's own bag, whatever csid says.
		updateOrDefineProperty(m_atlas.getClientSession().getProperyBag(), MessageControl.PROP_CLIENT_APP_SHARE_INFO,
		        Property.Type.PROPMAP, new PropertyMap(items));
	}

	/**
	 * Answers a video request (3); the next video request that had to wait is then shown.
	 */
	public void respondToClientVideoRequest(String theClientID, String theModeratorID, int theAnswer)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("destid", theClientID);
		args.put("srcid", theModeratorID);
		args.put("reqid", 3);
		args.put("answerid", theAnswer);
		// The answer is sent before the queue is touched, so the next request is shown only after
		// this one is answered.
		sendCommand(MessageControl.CLIENT_ANSWER_RESULT, args);

		ConferenceParticipant next = null;
		// The item is taken under the lock, but the broadcast is sent after the lock is released.
		synchronized (m_pendingParticipants)
		{
			if (!m_pendingParticipants.isEmpty())
			{
				next = m_pendingParticipants.remove(0);
			}
		}
		if (next != null)
		{
			Intent intent = new Intent(MessageControl.CLIENT_TO_PRESENTER_COMMAND);
			intent.putExtra(MessageControl.PARTICIPANT_ID_EXTRA, next.getPID());
			// The broadcast for a queued participant always carries request id 3, because only
			// video requests are queued.
			intent.putExtra(MessageControl.REQUEST_ID_EXTRA, 3);
			m_localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Answers a sharing request (4); an approved participant is moved into the given presenter room
	 * by the server.
	 */
	public void respondToClientAppShareRequest(String theClientID, String theRoomID, String theModeratorID, int theAnswer)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("destid", theClientID);
		args.put("srcid", theModeratorID);
		args.put("reqid", 4);
		args.put("answerid", theAnswer);
		args.put("ugid", theRoomID);
		sendCommand(MessageControl.CLIENT_ANSWER_RESULT, args);
	}

	public void requestAddUserToGroup(ClientSession clientSession, String roomId)
	{
		m_session.getUserGroup(roomId).addMember(clientSession);
	}

	public void addPendingParticipant(ConferenceParticipant participant)
	{
		synchronized (m_pendingParticipants)
		{
			// Duplicates are found through ConferenceParticipant's equals and are ignored, so each
			// participant waits at most once.
			if (!m_pendingParticipants.contains(participant))
			{
				m_pendingParticipants.add(participant);
			}
		}
	}

	public void clearPendingParticipant()
	{
		synchronized (m_pendingParticipants)
		{
			m_pendingParticipants.clear();
		}
	}

	public void moveParticipantToRoom(String fromRoomId, String toRoomId, String participantId)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("csid", participantId);
		args.put("from", fromRoomId);
		args.put("to", toRoomId);
		sendCommand(MessageControl.CLIENT_MOVE_ROOM_COMMAND, args);
	}

	public void moveAllParticipantFromRoom(String fromRoomId, String toRoomId)
	{
		// The members are copied into a list first, and then a separate move command is sent for
		// each one without waiting for any answer.
		for (ClientSession clientSession : m_session.getUserGroup(fromRoomId).getClientSessionIterator().toListValues())
		{
			moveParticipantToRoom(fromRoomId, toRoomId, clientSession.getId());
		}
	}

	/**
	 * Creates a chat room holding the given client sessions; the handler, when given, waits for the
	 * creation event with this request's transaction id.
	 */
	public void createChatRoom(String roomName, List<String> participants, ChatRoomCreationHandler listener)
	{
		List<ClientSession> members = new ArrayList<ClientSession>();
		PermissionsBuilder builder = new PermissionsBuilder();
		for (String id : participants)
		{
			ClientSession clientSession = m_session.getClientSession(id);
			members.add(clientSession);
			// Each member may read and update the room; the two permission values are combined
			// with a bitwise OR.
			builder.setPermission(clientSession, Permission.READ.getValue() | Permission.UPDATE.getValue());
		}
		CCLResult result = m_session.createUserGroup(roomName, MessageControl.CHAT_ROOM_TYPE, builder, members);
		Logger.defaultLogger.log(DEBUG_TAGS, "chat room {0} requested, tid={1}", roomName, result.getTid());
		if (listener != null)
		{
			// The transaction id lets the handler tell this creation apart from other rooms being
			// created.
			listener.startListeningForRoomCreation(m_atlas, result.getTid());
		}
	}

	public void sendChatMessage(String roomId, String message)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("group", roomId);
		args.put("message", message);
		sendCommand(MessageControl.ROOM_CHAT_MESSAGE_COMMAND, args);
	}

	/**
	 * The waiting-room chat is the waiting room's waiting.room.message property, which the waiting
	 * callers' screen shows, and a chat message to the room, which the moderators' chat list shows.
	 */
	public void sendMOHChatMessage(String roomId, String message)
	{
		// The property is written before the chat message is sent, both in the same room.
		updateOrDefineProperty(m_session.getUserGroup(roomId).getProperyBag(), MessageControl.WAITING_ROOM_MESSAGE,
		        Property.Type.STRING, message);
		sendChatMessage(roomId, message);
	}

	public void requestSyncParticipants(String webPartId, String audioPartId)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("web_csid", webPartId);
		args.put("audio_csid", audioPartId);
		sendCommand(MessageControl.SESSION_SYNCPARTICIPANT_COMMAND, args);
	}

	public void requestCallSupport(String type)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("type", type);
		sendCommand(MessageControl.SESSION_CALLSUPPORT_COMMAND, args);
	}

	public void requestUnsyncParticipants(String partId)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("csid", partId);
		sendCommand(MessageControl.SESSION_UNSYNCPARTICIPANT_COMMAND, args);
	}

	public void disconnectRoomParticipants(String roomId)
	{
		for (ClientSession clientSession : m_session.getUserGroup(roomId).getClientSessionIterator().toListValues())
		{
			// Each member is disconnected with flags 3, one command per member.
			disconnectClientSession(clientSession.getId(), 3);
		}
	}

	public void requestSetCurrentCodec(String clientId, String codec)
	{
		PropertyBag bag = m_session.getClientSession(clientId).getProperyBag();
		updateOrDefineProperty(bag, MessageControl.PROP_CLIENT_AUDIO_CODEC, Property.Type.STRING, codec);
	}

	public void setAvatarURLString(String avatarURLString, String clientSessionId)
	{
		List<PropertyMap.PropertyMapItem> items = new ArrayList<PropertyMap.PropertyMapItem>();
		items.add(new PropertyMap.PropertyMapItem(MessageControl.PROP_AVATAR_URL, Property.Type.STRING, avatarURLString));
		// The encoded image is cleared and its type set to "url", so the avatar comes from the URL
		// alone.
		items.add(new PropertyMap.PropertyMapItem(MessageControl.PROP_AVATAR_ENCODED_IMAGE, Property.Type.STRING, ""));
		items.add(new PropertyMap.PropertyMapItem(MessageControl.PROP_AVATAR_ENCODED_IMAGE_TYPE, Property.Type.STRING, "url"));
		PropertyBag bag = m_session.getClientSession(clientSessionId).getProperyBag();
		updateOrDefineProperty(bag, MessageControl.PROP_CLIENT_AVATAR_INFO, Property.Type.PROPMAP, new PropertyMap(items));
	}

	public PropertyMap requestAvatarInfo(String clientSessionId)
	{
		Property prop = m_session.getClientSession(clientSessionId).getProperyBag().getProperty(MessageControl.PROP_CLIENT_AVATAR_INFO);
		// Gives null when the property has never been defined; otherwise its value is cast to a
		// PropertyMap.
		return prop == null ? null : (PropertyMap) prop.getValue();
	}

	public void requestUserJoinRoom(String roomId)
	{
		m_session.getUserGroup(roomId).addMember(m_atlas.getClientSession());
	}

	public void requestUserLeaveRoom(String roomId)
	{
		m_session.getUserGroup(roomId).removeMember(m_atlas.getClientSession());
	}

	/**
	 * Commands go out as application messages whose body maps the command name to its arguments.
	 */
	private CCLResult sendCommand(String command, Map<String, Object> args)
	{
		Map<String, Object> body = new HashMap<String, Object>();
		// The message body has the shape {command: args}, with one command per message.
		body.put(command, args);
		Logger.defaultLogger.log(DEBUG_TAGS, "sending {0} {1}", command, args);
		return m_atlas.getClientSession().sendMessage(m_atlas.createApplicationMessage(body, null, null));
	}

	private CCLResult updateOrDefineProperty(PropertyBag bag, String name, Property.Type type, Object value)
	{
		// An existing property is updated and keeps its permissions; a new property can be read by
		// the whole session.
		Property prop = bag.getProperty(name);
		if (prop != null)
		{
			return prop.update(value);
		}
		PermissionsBuilder builder = new PermissionsBuilder();
		builder.setPermission(m_session, Permission.READ.getValue());
		return bag.defineProperty(name, type, value, builder);
	}

	/**
	 * Records the request under the name of the property or message that answers it; the handlers
	 * clear it through checkAndRemoveTimeout. If it is still there after SECS_TO_WAIT, the request
	 * failed.
	 */
	private void watchStateChange(final String key, CCLResult result, final Runnable onFailure)
	{
		// A failed send is reported at once on the caller's thread, and nothing is recorded.
		if (!result.isSuccess())
		{
			onFailure.run();
			return;
		}
		final String tid = result.getTid().toString();
		m_commManager.m_stateChangingOps.put(key, tid);
		m_scheduledExecutor.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				// remove(key, tid) succeeds only if the key still holds this tid. Example: request
				// A (tid 7) and then B (tid 9) on one key leave 9, so A's timeout finds nothing
				// and stays silent.
				if (m_commManager.m_stateChangingOps.remove(key, tid))
				{
					Logger.defaultLogger.log(INFO_TAGS, "request {0} timed out", key);
					onFailure.run();
				}
			}
		}, SECS_TO_WAIT, TimeUnit.SECONDS);
	}

	private String getRoomId(String roomType)
	{
		// The first group of that type in iterator order wins; null if there is none.
		AtlasIterator<String, UserGroup> it = m_session.getUserGroupIterator();
		while (it.hasNext())
		{
			UserGroup group = it.next().value;
			if (group.getType().equals(roomType))
			{
				return group.getId();
			}
		}
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// SessionListener
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClientSessionJoin(EvtCxt cxt, Session session, ClientSession clientSession)
	{
		Logger.defaultLogger.log(DEBUG_TAGS, "onClientSessionJoin {0} local={1}", clientSession.getId(), clientSession.isLocal());
		// Each join gets a new handler with the current participant listener. A second join under
		// the same id replaces the earlier handler without cleaning it.
		ParticipantHandler handler = new ParticipantHandler(clientSession);
		handler.setConferenceParticipantListener(m_partListener);
		m_participantHandlers.put(clientSession.getId(), handler);
		if (m_partListener != null)
		{
			m_partListener.onParticipantJoin(clientSession);
		}
	}

	@Override
	public void onClientSessionLeave(EvtCxt cxt, Session session, ClientSession clientSession)
	{
		Logger.defaultLogger.log(DEBUG_TAGS, "onClientSessionLeave {0}", clientSession.getId());
		// The listener hears of the leave while the handler is still attached; the handler is
		// cleaned afterwards.
		if (m_partListener != null)
		{
			m_partListener.onParticipantLeave(clientSession);
		}
		ParticipantHandler handler = m_participantHandlers.remove(clientSession.getId());
		if (handler != null)
		{
			handler.clean(clientSession);
		}
	}

	@Override
	public void onSessionClosed(EvtCxt cxt, Session session, Result result, Reason reason)
	{
		Logger.defaultLogger.log(INFO_TAGS, "onSessionClosed {0} {1}", result, reason);
		if (m_conferenceListener != null)
		{
			// Only the listener is told; handlers and listeners stay until clean runs.
			m_conferenceListener.onConferenceEnded(reason);
		}
	}

	@Override
	public void onUserGroupCreated(EvtCxt cxt, Result result, UserGroup userGroup)
	{
		if (result.isSuccess())
		{
			Logger.defaultLogger.log(DEBUG_TAGS, "room added {0} {1} {2}", userGroup.getId(), userGroup.getName(), userGroup.getType());
			// The room handler receives the room listener that is current at this moment.
			m_groupHandlers.put(userGroup.getId(), new GroupHandler(m_roomListener, userGroup));
			// Listening on the group itself brings the member events below.
			userGroup.addListener(this);
			if (m_roomListener != null)
			{
				m_roomListener.onRoomAdded(userGroup);
			}
		}
	}

	@Override
	public void onUserGroupDeleted(EvtCxt cxt, Result result, UserGroup userGroup)
	{
		if (result.isSuccess())
		{
			if (m_roomListener != null)
			{
				// The listener is told before the handler is detached and cleaned.
				m_roomListener.onRoomRemoved(userGroup);
			}
			userGroup.removeListener(this);
			GroupHandler handler = m_groupHandlers.remove(userGroup.getId());
			if (handler != null)
			{
				handler.clean(userGroup);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// UserGroupListener: the rooms this client is placed in decide its permission state
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onMemberAdded(EvtCxt cxt, Result result, UserGroup ug, ClientSession clientSession)
	{
		// the server rights of a client come with its room: none while it waits, full in the
		// meeting's rooms; chat rooms change nothing
		if (result.isSuccess() && clientSession.isLocal() && m_commListener != null)
		{
			// Only the local client's own placement changes its permission state, and only when
			// the add succeeded.
			if (ug.getType().equals(MessageControl.WAITING_ROOM_TYPE))
			{
				m_commListener.onPermissionUnReadyState();
			}
			else if (!ug.getType().equals(MessageControl.CHAT_ROOM_TYPE))
			{
				m_commListener.onPermissionReadyState();
			}
		}
	}

	@Override
	public void onMemberRemoved(EvtCxt cxt, Result result, UserGroup ug, ClientSession clientSession)
	{
	}

	@Override
	public void onUserGroupPermissionUpdated(EvtCxt cxt, Result result, UserGroup ug)
	{
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	// PropertyBagListener (session property bag)
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onPropertyDefined(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
		onConferencePropertyChanged(context, result, property, propertyBag);
	}

	@Override
	public void onPropertyUpdated(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
		onConferencePropertyChanged(context, result, property, propertyBag);
	}

	private void onConferencePropertyChanged(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
		// Every change to the session bag is checked against both watched keys, using the event's
		// transaction id and the property name.
		m_commManager.checkAndRemoveTimeout(context.getTransactionId(), property.getName(), MessageControl.PROP_SESSION_DOOR);
		m_commManager.checkAndRemoveTimeout(context.getTransactionId(), property.getName(), MessageControl.SESSION_AUDIO_ARCHIVE_EVENT);

		if (m_conferenceListener != null)
		{
			// Both defines and updates end here, so a failed write reaches the listener as an
			// update failure that carries the property name.
			if (result.isSuccess())
			{
				m_conferenceListener.onConferenceUpdate(property.getName(), propertyBag);
			}
			else
			{
				m_conferenceListener.onConferenceUpdateFailure(propertyBag, property.getName());
			}
		}
	}

	@Override
	public void onPropertyRemoved(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
		if (result.isSuccess() && m_conferenceListener != null)
		{
			// Failed removals are not reported.
			m_conferenceListener.onConferencePropertyRemoved(property.getName());
		}
	}

	@Override
	public void onPropertyPermissionUpdated(EvtCxt context, Result result, Property property, PropertyBag propertyBag)
	{
	}
}
