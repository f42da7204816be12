package daldario.atlas3ccl;

import daldario.log.Logger;
import daldario.atlas3ccl.protocol.ApplicationMessage;
import daldario.atlas3ccl.protocol.AtlasMessage;
import daldario.atlas3ccl.protocol.CCLResult;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Message;
import daldario.atlas3ccl.protocol.Multiplexer;
import daldario.atlas3ccl.protocol.MultiplexerListener;
import daldario.atlas3ccl.protocol.Reason;
import daldario.atlas3ccl.protocol.Result;
import daldario.atlas3ccl.protocol.Tid;
import daldario.util.ArgumentChecks;
import daldario.util.ListenerRegistry;
import daldario.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Entry point for Atlas connections.
 */
public class Atlas implements MultiplexerListener {

    //
    // -- Server Errors
    //

    /**
     * Error from server: invalid token.
     */
    public static final int ERR_SVR_INVALID_TOKEN = -101;

    /**
     * Error from server: invalid plugin name.
     */
    public static final int ERR_SVR_INVALID_PLUGIN = -102;

    /**
     * Error from server: invalid session.
     */
    public static final int ERR_SVR_INVALID_SESSION = -104;

    /**
     * Error from server: invalid client session.
     */
    public static final int ERR_SVR_INVALID_CLIENTSESSION = -105;

    /**
     * Error from server: invalid multiplexer.
     */
    public static final int ERR_SVR_INVALID_MULTIPLEXER = -113;

    /**
     * -- members
     */

    /** The connection parameters. */
    private final ConnectionParams m_connParams;

    /** The AtlasListeners of this Atlas instance. */
    private final ListenerRegistry<AtlasListener> m_listeners;

    /** The PingListeners of this Atlas instance. */
    private final ListenerRegistry<PingListener> m_listenersPing;

    /** The multiplexer. */
    private final Multiplexer m_multiplexer;

    /** The current client session. */
    private final AtomicReference<ClientSession> m_arClientSession;

    /** The current session. */
    private final AtomicReference<Session> m_arSession;

    /** The token used to connect. */
    private final AtomicReference<String> m_arToken;

    /** This is used in simulator mode only. */
    private boolean m_bSimulatorMode = false;

    /** The holding for ids of new usergroups. */
    private final UserGroupHolding m_userGroupHolding;

    /**
     * -- constructors
     */

    /**
     * Constructs an Atlas instance with the specified connection params. The connection parameters must be filled correctly.
     *
     * @param connParams
     */
    public Atlas(final ConnectionParams connParams) {
        ArgumentChecks.checkNotNull(connParams, "connParams");
        m_connParams = connParams;
        m_listeners = new ListenerRegistry<AtlasListener>();
        m_listenersPing = new ListenerRegistry<PingListener>();
        m_multiplexer = new Multiplexer(m_connParams, this);
        m_arClientSession = new AtomicReference<>(null);
        m_arSession = new AtomicReference<>(null);
        m_arToken = new AtomicReference<>(null);
        m_userGroupHolding = new UserGroupHolding(this);
        // Registered after every field is assigned, so a callback coming through this registration
        // finds the registries and references in place.
        m_multiplexer.addListener(this);
    }

    /**
     * -- Listeners methods
     */

    /**
     * Adds an instance of AtlasListener to receive Atlas-related events.
     */
    public void addListener(final AtlasListener l) {
        m_listeners.addListener(l);
    }

    /**
     * Removes a listener of Atlas-related events.
     */
    public void removeListener(final AtlasListener l) {
        m_listeners.removeListener(l);
    }

    /**
     * -- Ping listeners methods
     */

    /**
     * Adds an instance of PingListener to receive PingListener-related events.
     */
    public void addPingListener(final PingListener l) {
        m_listenersPing.addListener(l);
    }

    /**
     * Removes a listener of PingListener-related events.
     */
    public void removePingListener(final PingListener l) {
        m_listenersPing.removeListener(l);
    }

    /**
     * -- public methods
     */

    /**
     * Connects to a given session using a token and a client session id.
     *
     * @param sessionId
     * @param token
     * @param clientSessionId
     * @return The CCLResult indicating success of the connect call.
     */
    public CCLResult connect(final String sessionId, final String token, final String clientSessionId) {
        m_arToken.set(token);
        // Each connect call uses a freshly generated Tid.
        final Tid tid = Tid.generateTid();
        return m_multiplexer.connect(tid, sessionId, token, clientSessionId);
    }

    /**
     * Shuts down Atlas.
     */
    public void shutdown() {
        // Graceful only while a session exists. Without one, the multiplexer is stopped and the
        // references are cleared at once.
        shutdown(getSession() != null);
    }

    /**
     * Shutdown Atlas. When graceful, leave and stop messages are sent; otherwise the multiplexer is stopped and the sessions are cleared.
     */
    private void shutdown(final boolean gracefully) {
        // A graceful shutdown only queues leave and stop and keeps local state. The references are
        // cleared later by shutdown(false) when a successful leave or close result arrives. Leave
        // is queued before stop. If either session is missing, a graceful call does nothing.
        if (gracefully) {
            if (getSession() != null && getClientSession() != null) {
                // Both session and client session are non-null here, as createAtlasMessage and
                // enqueueMessage require.
                enqueueMessage(createAtlasMessage("cmd.leave_session", (Object[][]) null));
                enqueueMessage(createAtlasMessage("cmd.stop_multiplexer", (Object[][]) null));
            }
        } else {
            Logger.defaultLogger.log("ccl.debug", "Shutting down Atlas instance.");
            // The multiplexer is stopped before the references are cleared. Once cleared,
            // enqueueMessage throws and the handlers that check getSession() return early.
            m_multiplexer.shutdown();
            m_arSession.set(null);
            m_arClientSession.set(null);
        }
    }

    /**
     * Get the time offset between the server and this client.
     */
    public long getTimeOffsetWithServer() {
        return m_multiplexer.getTimeOffsetWithServer();
    }

    /**
     * Gets the current client session, if one exists.
     */
    public ClientSession getClientSession() {
        return m_arClientSession.get();
    }

    /**
     * Gets the current session, if one exists.
     */
    public Session getSession() {
        return m_arSession.get();
    }

    /**
     * @return The Member instance corresponding to the provided id, or null if none could be found.
     */
    public Member idToMember(final String id) {
        // A null or empty id resolves to null without any lookup.
        if (!StringUtil.isNotEmpty(id)) {
            return null;
        }
        Member member = null;
        final Session session = getSession();
        // Without a session, no id resolves, not even the own client session's.
        if (session != null) {
            // Find the member corresponding to this id.
            if (id.equals(session.getId())) {
                member = session;
            }
            if (member == null && id.equals(getClientSession().getId())) {
                member = getClientSession();
            }
            if (member == null) {
                member = session.getClientSession(id);
            }
            if (member == null) {
                member = session.getUserGroup(id);
            }
        }
        return member;
    }

    /**
     * -- package private methods
     */

    /**
     * The Atlas instance acts as an entry point, i.e. a facade, to multiplexer-related operations.
     *
     * @param msg
     */
    CCLResult enqueueMessage(final Message.Messagable msg) {
        ArgumentChecks.checkNotNull(msg, "msg");
        final ClientSession clientSession = getClientSession();
        final Session session = getSession();
        // Message can only be sent once connected.
        if (clientSession != null && session != null) {
            return m_multiplexer.enqueueMessage(msg);
        } else {
            // Not being connected throws an exception instead of returning a failed CCLResult.
            throw new IllegalStateException(StringUtil.format("Can only send messages when connected. session={0}, clientSession={1}", new Object[] { session, clientSession }));
        }
    }

    /**
     * Create an AtlasMessage that contains the session id, client session id and the given fields.
     *
     * @param messageName
     * @param fields
     * @return the message.
     */
    AtlasMessage createAtlasMessage(final String messageName, final Object[][] fields) {
        // Callers must be connected, because both getSession() and getClientSession() are
        // dereferenced here. The same holds for the two methods below.
        return m_multiplexer.createAtlasMessage(messageName, fields, getSession().getId(), getClientSession().getId());
    }

    /**
     * Create an AtlasMessage that contains the session id, client session id and the given fields.
     *
     * @param messageName
     * @param fields
     * @return the message.
     */
    AtlasMessage createAtlasMessage(final String messageName, final Map<String, Object> fields) {
        return m_multiplexer.createAtlasMessage(messageName, fields, getSession().getId(), getClientSession().getId());
    }

    /**
     * Create an ApplicationMessage that contains the given body and the session id and client session id.
     *
     * @param body
     * @param blob
     * @param dst
     * @return the message.
     */
    public ApplicationMessage createApplicationMessage(final Object body, final byte[] blob, final Member dst) {
        return m_multiplexer.createApplicationMessage(body, blob, dst, getSession().getId(), getClientSession().getId());
    }

    /**
     * -- Multiplexer Listeners
     */

    @Override
    public void onApplicationMessageRecv(final ApplicationMessage msg) {
        final ClientSession clientSession = getClientSession();
        if (clientSession != null) {
            // Application messages that arrive while there is no client session are dropped.
            clientSession.fireOnRecvMessage(msg);
        }
    }

    /**
     * Process incoming server messages
     */
    @Override
    public void onAtlasMessageRecv(final AtlasMessage msg) {
        // Messages arriving from the multiplexer may be held. Calling processAtlasMessage with
        // false makes the usergroup handlers apply a message at once.
        processAtlasMessage(msg, true);
    }

    /**
     * Dispatches an AtlasMessage to its handler. bCanHold allows usergroup messages to be held for pending usergroups.
     */
    void processAtlasMessage(final AtlasMessage msg, final boolean bCanHold) {
        // Handlers are chosen by message name. Each result.* reply and its matching msg.*
        // notification share one handler.
        final String messageName = msg.getMessageName();
        Logger.defaultLogger.log("ccl.debug", "Processing {0}", messageName);
        if ("result.session_connect".equals(messageName)) {
            onResultSessionConnect(msg);
        } else if ("result.close_session".equals(messageName) || "msg.session_closed".equals(messageName)) {
            onResultOrNotifyCloseSession(msg);
        } else if ("result.leave_session".equals(messageName) || "msg.session_leave".equals(messageName)) {
            onResultOrNotifyLeaveSession(msg);
        } else if ("msg.atlas_settings".equals(messageName)) {
            onNotifyAtlasSettings(msg);
        } else if ("msg.error".equals(messageName)) {
            onNotifyError(msg);
        } else if ("msg.ping".equals(messageName)) {
            onPingReceived(msg);
        } else if ("msg.client_status".equals(messageName)) {
            onNotifyClientStatus(msg);
        } else if ("msg.noop".equals(messageName)) {
            Logger.defaultLogger.log("ccl.debug", "msg.noop received.");
        } else if ("result.property_define".equals(messageName) || "msg.property_defined".equals(messageName)) {
            onResultOrNotifyPropertyDefine(msg);
        } else if ("result.property_update".equals(messageName) || "msg.property_updated".equals(messageName)) {
            onResultOrNotifyPropertyUpdate(msg);
        } else if ("result.property_permission_change".equals(messageName) || "msg.property_permission_changed".equals(messageName)) {
            onResultOrNotifyPropertyPermissionChange(msg);
        } else if ("result.property_remove".equals(messageName) || "msg.property_removed".equals(messageName)) {
            onResultOrNotifyPropertyRemove(msg);
        } else if ("result.create_usergroup".equals(messageName) || "msg.usergroup_created".equals(messageName)) {
            onResultOrNotifyCreateUserGroup(msg, bCanHold);
        } else if ("result.delete_usergroup".equals(messageName) || "msg.usergroup_deleted".equals(messageName)) {
            onResultOrNotifyDeleteUserGroup(msg, bCanHold);
        } else if ("result.addto_usergroup".equals(messageName) || "msg.addedto_usergroup".equals(messageName)) {
            onResultOrNotifyAddToUserGroup(msg, bCanHold);
        } else if ("result.removefrom_usergroup".equals(messageName) || "msg.removedfrom_usergroup".equals(messageName)) {
            onResultOrNotifyRemoveFromUserGroup(msg, bCanHold);
        } else if ("msg.usergroup_members".equals(messageName)) {
            onNotifyUserGroupMembers(msg, bCanHold);
        } else if ("result.usergroup_permission_change".equals(messageName) || "msg.usergroup_permission_changed".equals(messageName)) {
            onResultOrNotifyUserGroupPermissionChange(msg, bCanHold);
        } else {
            // Unknown names are logged and dropped, and no listener is told.
            Logger.defaultLogger.log("ccl.warning", "Unknown AtlasMessage name: {0}", messageName);
        }
    }

    /**
     * Handler for result.session_connect message.
     *
     * @param msg
     */
    private void onResultSessionConnect(final AtlasMessage msg) {
        final Result result = msg.getResult();
        final String sid = msg.getFieldAsString("sid");
        final String csid = msg.getFieldAsString("csid");

        Logger.defaultLogger.log(result.isSuccess() ? "ccl.debug" : "ccl.warning", "Session connect request: {0} -- sid={1}, csid={2}.", result, sid, csid);

        final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
        Session session = null;
        ClientSession clientSession = null;

        if (result.isSuccess()) {
            session = new Session(this, sid);
            clientSession = new ClientSession(this, csid, true);
            m_arSession.set(session);
            m_arClientSession.set(clientSession);
        }
        final Object args[] = new Object[] { evtCxt, result, session, clientSession };
        // Listeners get onSessionConnect before the own client session is added to the session, so
        // anything a listener attaches to the session during that call is in place before
        // _addClientSession runs. On a failed result, session and clientSession are passed as
        // null.
        m_listeners.notifyListeners(AtlasListener.class, "onSessionConnect", args);

        if (result.isSuccess() && session != null) {
            session._addClientSession(evtCxt, result, clientSession);
        }
    }

    /**
     * Handler for result.close_session and msg.session_closed message.
     *
     * @param msg
     */
    private void onResultOrNotifyCloseSession(final AtlasMessage msg) {
        final Result result = msg.getResult();
        Reason reason = msg.getReason();
        // A close message without a reason is reported as reason 101.
        if (reason == null) {
            reason = new Reason(101, "CLOSE_REASON_SESSION_CLOSED_BY_MODERATOR");
        }

        // A success is logged at debug level unless the reason is 102 or 103. Those reasons, and
        // every failure, are logged as warnings.
        Logger.defaultLogger.log(result.isSuccess() && reason.getValue() != 102 && reason.getValue() != 103 ? "ccl.debug" : "ccl.warning",
            "Session close request: {0} -- reason={1}.", result, reason);

        final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
        final Session session = getSession();
        if (session != null) {
            // The event fires before shutdown(false) clears the references, so handlers can still
            // query getSession() and getClientSession().
            session.fireEvent("onSessionClosed", new Object[] { evtCxt, session, result, reason });
        }

        // Only a successful close tears down local state. After a failed close, the session and
        // client session stay set.
        if (result.isSuccess()) {
            shutdown(false);
        }
    }

    /**
     * Handler for result.leave_session and msg.session_leave messages.
     *
     * @param msg The message.
     */
    private void onResultOrNotifyLeaveSession(final AtlasMessage msg) {
        final Result result = msg.getResult();
        Reason reason = msg.getReason();
        if (reason == null) {
            // A leave message without a reason is reported as reason 201.
            reason = new Reason(201, "LEAVE_REASON_CLIENT_LEFT");
        }

        // A success is logged at debug level unless the reason is 204 to 207. Those reasons, and
        // every failure, are logged as warnings.
        Logger.defaultLogger.log(
            result.isSuccess() && reason.getValue() != 204 && reason.getValue() != 205 && reason.getValue() != 206 && reason.getValue() != 207 ? "ccl.debug"
                : "ccl.warning", "Client Session leave: {0} -- reason={1}.", result, reason);

        final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
        final Session session = getSession();
        final ClientSession clientSession = getClientSession();
        // The own client session is removed from the session before onLeaveSession fires.
        // getSession() is still set at that point because shutdown(false) runs afterwards. On
        // failure nothing is removed, but the event still fires.
        if (result.isSuccess() && session != null) {
            session._removeClientSession(evtCxt, result, clientSession);
        }
        if (clientSession != null) {
            clientSession.fireEvent("onLeaveSession", new Object[] { evtCxt, this.getSession(), clientSession, result, reason });
        }

        if (result.isSuccess()) {
            shutdown(false);
        }
    }

    /**
     * Handler for msg.atlas_settings.
     *
     * @param msg
     */
    private void onNotifyAtlasSettings(final AtlasMessage msg) {
        final Integer clientAckCount = msg.getFieldAsInteger("clt_ack_count");
        final Integer serverAckCount = msg.getFieldAsInteger("svr_ack_count");
        final Integer maxFrameSize = msg.getFieldAsInteger("frame_size");
        // All three values are range-checked before the first setter runs, so a rejected value
        // leaves none of the settings applied. Ack counts are allowed from 0 to 1000 and
        // frame_size from 1024 to 10240000.
        ArgumentChecks.checkInRange(clientAckCount, 0, 1000, "clt_ack_count");
        ArgumentChecks.checkInRange(serverAckCount, 0, 1000, "svr_ack_count");
        ArgumentChecks.checkInRange(maxFrameSize, 1024, 10240000, "frame_size");
        m_connParams.setClientAckInterval(clientAckCount);
        m_connParams.setServerAckInterval(serverAckCount);
        m_connParams.setMaxFrameSize(maxFrameSize);
        Logger.defaultLogger.log("ccl.config", "clientAckInterval={0}, serverAcInterval={1}, maxFrameSize={2}", clientAckCount, serverAckCount, maxFrameSize);
        // A server ack interval of 0 switches off frame order control, as the log line states.
        if (m_connParams.getServerAckInterval() == 0) {
            Logger.defaultLogger.log("ccl.config",
                "Frame order control is disabled. All Frames will use seq=-1. No sent Frames storage, no resend on both ends.");
        }
    }

    /**
     * Handler for msg.error message.
     *
     * @param msg
     */
    private void onNotifyError(final AtlasMessage msg) {
        final Result result = msg.getResult();

        // Errors for which we need to stop the multiplexer: no use to keep trying to connect and get these errors over and over again.
        switch (result.getValue()) {
        case Multiplexer.ERR_UNABLE_TO_RECONNECT:
        case Multiplexer.ERR_CONNECTION_FAILED:
        case Multiplexer.ERR_SSL_HANDSHAKE_FAILED:
        case Multiplexer.ERR_REJECTED_OUTQUEUE_FULL:
        case ERR_SVR_INVALID_TOKEN:
        case ERR_SVR_INVALID_PLUGIN:
        case ERR_SVR_INVALID_SESSION:
        case ERR_SVR_INVALID_CLIENTSESSION:
        case ERR_SVR_INVALID_MULTIPLEXER:
            // Graceful only while both a session and a client session exist. Otherwise the
            // multiplexer is stopped at once.
            shutdown(getSession() != null && getClientSession() != null);
            Logger.defaultLogger.log("ccl.error", "Received unrecoverable error from server: {0} - {1}. Multiplexer will stop. No retries.", result.getValue(),
                result.getString());
            break;
        default:
            Logger.defaultLogger.log("ccl.error", "Received error from server: {0} - {1}", result.getValue(), result.getString());
            break;
        }

        final Object args[] = new Object[] { new EvtCxt(msg.getMsg()), result };
        // Listeners are notified of every error, including the unrecoverable ones, after the
        // shutdown request.
        m_listeners.notifyListeners(AtlasListener.class, "onError", args);
    }

    /**
     * Handler for msg.ping message.
     *
     * @param msg
     */
    private void onPingReceived(final AtlasMessage msg) {
        // Every value except crt comes from the message. crt is taken from
        // System.currentTimeMillis() when the message is handled.
        final long cqt = msg.getFieldAsLong("cqt");
        final long cst = msg.getFieldAsLong("cst");
        final long srt = msg.getFieldAsLong("srt");
        final long sqt = msg.getFieldAsLong("sqt");
        final long sst = msg.getFieldAsLong("sst");
        final long crt = System.currentTimeMillis();
        // The same array goes to the log and to the listeners, so PingListener.onPingReceived
        // receives the values in this order.
        final Object args[] = new Object[] { cqt, cst, srt, sqt, sst, crt };
        Logger.defaultLogger.log("ccl.ping", "Ping response: cqt={0}, cst={1}, srt={2}, sqt={3}, sst={4}, crt={5}", args);
        m_listenersPing.notifyListeners(PingListener.class, "onPingReceived", args);
    }

    /**
     * Handler for msg.client_status message.
     *
     * @param msg
     */
    private void onNotifyClientStatus(final AtlasMessage msg) {
        final String csid = msg.getFieldAsString("csid");
        final Integer status = msg.getFieldAsInteger("status");
        final Session session = getSession();
        final ClientSession myClientSession = getClientSession();
        if (session != null) {
            ClientSession clientSession = session.getClientSession(csid);
            // An unknown csid gets a new ClientSession created with false, which marks it as a
            // client session other than this one.
            if (clientSession == null) {
                clientSession = new ClientSession(this, csid, false);
            }
            final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
            // Status 1 adds a client session and status 2 removes one. Any other value is ignored.
            // The own client session is skipped on add because onResultSessionConnect already
            // added it.
            if (status == 1) {
                if (!myClientSession.getId().equals(csid)) {
                    session._addClientSession(evtCxt, msg.getResult(), clientSession);
                }
            } else if (status == 2) {
                session._removeClientSession(evtCxt, msg.getResult(), clientSession);
            }
        }
    }

    /**
     * Handler for result.property_define and msg.property_defined message.
     *
     * @param msg
     */
    private void onResultOrNotifyPropertyDefine(final AtlasMessage msg) {
        final Session session = getSession();
        if (session == null) {
            return;
        }
        final Result result = msg.getResult();
        final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
        Property property = null;
        PropertyBag propertyBag = null;
        // On a failed result, property and propertyBag stay null, so nothing is added and no event
        // fires.
        if (result.isSuccess()) {
            // Get the property map object from field "prop".
            final Map<String, Object> map = msg.getFieldAsMap("prop");
            final String name = AtlasMessage.getFieldAsString(map, "name");
            final Property.Type type = Property.Type.fromString(AtlasMessage.getFieldAsString(map, "type"));
            // The raw value is converted by the declared type before it is stored.
            final Object value = type.convertFrom(map.get("value")); // Convert the value according to the property type.

            // Get the propmgr id.
            final String propmgrId = msg.getFieldAsString("propmgr");
            final Member propMgr = idToMember(propmgrId);

            // In simulator mode, properties managed by other client sessions are dropped, so only
            // this client's own and shared members keep properties.
            if (m_bSimulatorMode && (propMgr instanceof ClientSession) && propMgr != getClientSession()) {
                Logger.defaultLogger.log("ccl.info", "propmgr {0} is another ClientSession - ignored in simulator mode.", propmgrId);
                return;
            }

            if (propMgr != null) {
                propertyBag = propMgr.getProperyBag();
                property = new Property(propertyBag, name, type, value);
            } else {
                Logger.defaultLogger.log("ccl.error", "propmgr {0} is not a member of this session {1}.", propmgrId, session.getId());
                return;
            }
        }
        if (propertyBag != null && property != null) {
            // The property is added to the bag before its permissions are set, so the permissions
            // apply to a property that is already registered.
            propertyBag._addProperty(evtCxt, result, property);
            if (result.isSuccess()) {
                // Add the permissions.
                final List<Map<String, Integer>> permissions = msg.getPermissionsListOfMaps();
                // Permissions are optional in the message. If the list is absent, the property
                // keeps whatever _addProperty gave it.
                if (permissions != null) {
                    property._setPermissions(evtCxt, result, PermissionsBuilder.fromJSONListOfMaps(this, permissions));
                }
            }
        }
    }

    /**
     * Handler for result.property_update and msg.property_updated message.
     *
     * @param msg
     */
    private void onResultOrNotifyPropertyUpdate(final AtlasMessage msg) {
        final Session session = getSession();
        if (session == null) {
            return;
        }
        final Result result = msg.getResult();
        final EvtCxt evtCxt = new EvtCxt(msg.getMsg());

        // Get the propmgr ID.
        final String propmgrId = msg.getFieldAsString("propmgr");
        final Member propMgr = idToMember(propmgrId);

        if (m_bSimulatorMode && (propMgr instanceof ClientSession) && propMgr != getClientSession()) {
            Logger.defaultLogger.log("ccl.info", "propmgr {0} is another ClientSession - ignored in simulator mode.", propmgrId);
            return;
        }

        // May or may not have a propertyBag.
        final PropertyBag propertyBag = propMgr != null ? propMgr.getProperyBag() : null;
        Property property = null;
        Object newValue = null;

        if (result.isSuccess() && propertyBag != null) {
            // Get the property map object from field "prop".
            final Map<String, Object> map = msg.getFieldAsMap("prop");
            final String name = AtlasMessage.getFieldAsString(map, "name");
            newValue = map.get("value");

            // Get the property object.
            property = propertyBag.getProperty(name);
        }

        // If notified of a property update for a property that does not exists, we try to create it as a PropertyDefine (msg.property_defined).
        if (result.isSuccess() && property == null) {
            onResultOrNotifyPropertyDefine(msg);
        } else if (property != null) {
            // This branch is reached only on success, because property is looked up only for a
            // successful result.
            property._update(evtCxt, result, property.getType().convertFrom(newValue));
        } else {
            Logger.defaultLogger.log("ccl.error", "propmgr {0} is not a member of this session {1}.", propmgrId, session.getId());
        }
    }

    /**
     * Handler for result.property_permission_change and msg.property_permission_changed message.
     *
     * @param msg
     */
    private void onResultOrNotifyPropertyPermissionChange(final AtlasMessage msg) {
        final Session session = getSession();
        if (session == null) {
            return;
        }

        final Result result = msg.getResult();
        final EvtCxt evtCxt = new EvtCxt(msg.getMsg());

        Property property = null;
        // The permission list is read whatever the result. It is applied only when a property was
        // found and the list exists.
        final List<Map<String, Integer>> list = msg.getPermissionsListOfMaps();

        // On success, obtain the property object.
        if (result.isSuccess()) {
            final String name = msg.getFieldAsString("prop_name");

            // Get the propmgr object.
            final String propmgrId = msg.getFieldAsString("propmgr");
            final Member propMgr = idToMember(propmgrId);
            if (propMgr != null) {
                // A property name unknown to the bag leaves property null, and the message is then
                // ignored silently.
                property = propMgr.getProperyBag().getProperty(name);
            } else {
                Logger.defaultLogger.log("ccl.error", "propmgr {0} is not a member of this session {1}.", propmgrId, session.getId());
                return;
            }
        }
        if (property != null && list != null) {
            property._setPermissions(evtCxt, result, PermissionsBuilder.fromJSONListOfMaps(this, list));
        }
    }

    /**
     * Handler for result.property_remove and msg.property_removed messages.
     *
     * @param msg
     */
    private void onResultOrNotifyPropertyRemove(final AtlasMessage msg) {
        final Session session = getSession();
        if (session == null) {
            return;
        }

        final Result result = msg.getResult();
        final EvtCxt evtCxt = new EvtCxt(msg.getMsg());

        final String name = msg.getFieldAsString("prop_name");
        final String propmgrId = msg.getFieldAsString("propmgr");
        final Member propMgr = idToMember(propmgrId);
        final PropertyBag propertyBag = propMgr != null ? propMgr.getProperyBag() : null;
        final Property property = propertyBag != null ? propertyBag.getProperty(name) : null;

        // The removal is passed the result as it came, failed or not. Only an unknown manager or
        // property name stops it.
        if (propertyBag != null && property != null) {
            propertyBag._removeProperty(evtCxt, result, property);
        } else {
            Logger.defaultLogger.log("ccl.error", "propmgr {0} is not a member of this session {1}.", propmgrId, session.getId());
        }
    }

    /**
     * Handler for result.create_usergroup and msg.usergroup_created messages.
     *
     * @param msg
     */
    private void onResultOrNotifyCreateUserGroup(final AtlasMessage msg, final boolean bCanHold) {
        final Result result = msg.getResult();
        final Session session = getSession();
        // A successful creation is held while bCanHold is set. A failed result, or one replayed
        // with bCanHold false, still builds a UserGroup and passes it to _addUserGroup together
        // with the result.
        if (bCanHold && result.isSuccess()) {
            m_userGroupHolding.createUserGroup(msg);
        } else if (session != null) {
            final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
            final String ugid = msg.getFieldAsString("ugid");
            final String ugname = msg.getFieldAsString("ug_name");
            final String ugtype = msg.getFieldAsString("ug_type");
            UserGroup userGroup = new UserGroup(this, ugid, ugname, ugtype);
            session._addUserGroup(evtCxt, result, userGroup);
            if (result.isSuccess()) {
                // Add the permissions.
                List<Map<String, Integer>> permissions = msg.getPermissionsListOfMaps();
                if (permissions != null) {
                    userGroup._setPermissions(evtCxt, result, PermissionsBuilder.fromJSONListOfMaps(this, permissions));
                }
                // Add the current members.
                List<String> initialMembers = msg.getFieldAsListOfStrings("csids");
                if (initialMembers != null && !initialMembers.isEmpty()) {
                    // The create message is reused as a members notification, so it must carry
                    // "ugid" and "csids". Passing false applies it directly instead of holding it
                    // again.
                    onNotifyUserGroupMembers(msg, false);
                }
            }
        }
    }

    /**
     * Handler for result.delete_usergroup and msg.usergroup_deleted messages.
     *
     * @param msg
     */
    private void onResultOrNotifyDeleteUserGroup(final AtlasMessage msg, final boolean bCanHold) {
        final Session session = getSession();
        final String ugid = msg.getFieldAsString("ugid");
        // Messages for a usergroup id the holding still tracks are queued there rather than
        // applied, so they cannot reach a group the session does not have yet. The same rule
        // applies in the add, remove, members and permission handlers.
        if (bCanHold && m_userGroupHolding.hasId(ugid)) {
            m_userGroupHolding.addMessage(ugid, msg);
        } else if (session != null) {
            final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
            final Result result = msg.getResult();
            UserGroup userGroup = session.getUserGroup(ugid);
            if (userGroup != null) {
                session._removeUserGroup(evtCxt, result, userGroup);
            } else {
                Logger.defaultLogger.log("ccl.error", "Usergroup {0} not in session.", ugid);
            }
        }
    }

    /**
     * Handler for result.addto_usergroup and msg.addedto_usergroup messages.
     *
     * @param msg
     */
    private void onResultOrNotifyAddToUserGroup(final AtlasMessage msg, final boolean bCanHold) {
        final Session session = getSession();
        final String ugid = msg.getFieldAsString("ugid");
        if (bCanHold && m_userGroupHolding.hasId(ugid)) {
            m_userGroupHolding.addMessage(ugid, msg);
        } else if (session != null) {
            final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
            final Result result = msg.getResult();
            UserGroup userGroup = session.getUserGroup(ugid);
            final String csid = msg.getFieldAsString("csid");
            ClientSession clientSession = session.getClientSession(csid);
            if (userGroup != null && clientSession != null) {
                userGroup._addMember(evtCxt, result, clientSession);
            } else {
                Logger.defaultLogger.log("ccl.error", "Usergroup {0} or ClientSession {1} not in session.", ugid, csid);
            }
        }
    }

    /**
     * Handler for result.removefrom_usergroup and msg.removedfrom_usergroup messages.
     *
     * @param msg
     */
    private void onResultOrNotifyRemoveFromUserGroup(final AtlasMessage msg, final boolean bCanHold) {
        final Session session = getSession();
        final String ugid = msg.getFieldAsString("ugid");
        if (bCanHold && m_userGroupHolding.hasId(ugid)) {
            m_userGroupHolding.addMessage(ugid, msg);
        } else if (session != null) {
            final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
            final Result result = msg.getResult();
            UserGroup userGroup = session.getUserGroup(ugid);
            final String csid = msg.getFieldAsString("csid");
            ClientSession clientSession = session.getClientSession(csid);
            if (userGroup != null && clientSession != null) {
                userGroup._removeMember(evtCxt, result, clientSession);
            } else {
                Logger.defaultLogger.log("ccl.error", "Usergroup {0} or ClientSession {1} not in session.", ugid, csid);
            }
        }
    }

    /**
     * Handler for msg.usergroup_members.
     *
     * @param msg
     */
    private void onNotifyUserGroupMembers(final AtlasMessage msg, final boolean bCanHold) {
        final Session session = getSession();
        final String ugid = msg.getFieldAsString("ugid");
        if (bCanHold && m_userGroupHolding.hasId(ugid)) {
            m_userGroupHolding.addMessage(ugid, msg);
        } else if (session != null) {
            final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
            final Result result = msg.getResult();
            UserGroup userGroup = session.getUserGroup(ugid);
            List<String> csids = msg.getFieldAsListOfStrings("csids");
            if (userGroup != null && csids != null) {
                // Get all the clients, adding them individually so that events will be fired for all of them.
                for (String csid : csids) {
                    ClientSession clientSession = session.getClientSession(csid);
                    if (clientSession != null) {
                        userGroup._addMember(evtCxt, result, clientSession);
                    } else {
                        Logger.defaultLogger.log("ccl.error", "ClientSession {0} is not a member of session.", csid);
                    }
                }
            } else {
                // The log text names whichever condition failed: a missing usergroup takes
                // precedence over a null csids list.
                String reason = userGroup == null ? "Usergroup {0} not in session." : "Csids is null.";
                Logger.defaultLogger.log("ccl.error", reason, ugid);
            }
        }
    }

    /**
     * Handler for result.usergroup_permission_change and msg.usergroup_permission_changed messages.
     *
     * @param msg
     */
    private void onResultOrNotifyUserGroupPermissionChange(final AtlasMessage msg, final boolean bCanHold) {
        final Session session = getSession();
        final String ugid = msg.getFieldAsString("ugid");
        if (bCanHold && m_userGroupHolding.hasId(ugid)) {
            m_userGroupHolding.addMessage(ugid, msg);
        } else if (session != null) {
            final EvtCxt evtCxt = new EvtCxt(msg.getMsg());
            final Result result = msg.getResult();
            UserGroup userGroup = session.getUserGroup(ugid);
            // The builder is created before the group is checked, and it is discarded when the
            // group is missing.
            PermissionsBuilder builder = PermissionsBuilder.fromJSONListOfMaps(this, msg.getPermissionsListOfMaps());
            if (userGroup != null) {
                userGroup._setPermissions(evtCxt, result, builder);
            } else {
                Logger.defaultLogger.log("ccl.error", "Usergroup {0} not in session.", ugid);
            }
        }
    }

    /**
     * -- simulator
     */

    /**
     * Set simulator mode.
     */
    public void __setSimulatorMode(boolean bSimulatorMode) {
        // In this class the flag only affects which property define and update messages are
        // ignored.
        m_bSimulatorMode = bSimulatorMode;
    }

    /**
     * @return Whether simulator mode is enabled.
     */
    public boolean __getSimulatorMode() {
        return m_bSimulatorMode;
    }

    /**
     * Asks the multiplexer to drop the next sent frame. Used for simulator.
     *
     * @param bValue
     *            True to drop the next sent frame, false otherwise.
     */
    public void __dropNextFrame(boolean bValue) {
        if (m_multiplexer != null) {
            m_multiplexer.__dropNextFrame(bValue);
        }
    }

    /**
     * Asks the multiplexer to resend its ack queue. Used for simulator.
     */
    public void __resend_ack_queue() {
        if (m_multiplexer != null) {
            m_multiplexer.__resend_ack_queue();
        }
    }

    /**
     * Limits the number of in order Frames the multiplexer processes. Used for simulator.
     *
     * @param nSize
     *            The number of in order Frames to process.
     */
    public void __limitInOrderFrames(int nSize) {
        if (m_multiplexer != null) {
            m_multiplexer.__limitInOrderFrames(nSize);
        }
    }
}
